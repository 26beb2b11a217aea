/*
 * Translator screen launched from a widget tap. It reads the languages saved for that widget id
 * from the "sample.translate" file, the same file BasicWidget and SaveButtonListener use. Its menu
 * offers only home reset and About. Unlike TranslateView it never writes the languages back, so a
 * widget's pair changes only through its configure screen.
 */
package sample.translate;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public final class TranslateWidget extends TranslateBase {
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected String getSourceLanguage()
	{
		SharedPreferences prefs = getSharedPreferences("sample.translate", MODE_PRIVATE);
		// If widgetId stayed INVALID_APPWIDGET_ID, the key is built with that value, no pair is
		// stored under it, and the resource default is returned.
		return prefs.getString("from_language_" + widgetId, getString(R.string.default_language_code));
	}

	@Override
	protected String getTargetLanguage()
	{
		SharedPreferences prefs = getSharedPreferences("sample.translate", MODE_PRIVATE);
		return prefs.getString("to_language_" + widgetId, getString(R.string.default_to_language_code));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// The id arrives as the extra BasicWidget.updateWidget put into the click intent.
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		} else {
			widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		}

		// widgetId is set before super.onCreate runs, so the language getters already use this
		// widget's keys if they are called during creation.
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.widgmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			resetSearch();
			return true;
		case R.id.menu_about:
			new TranslateBase.AboutDialog().show(getSupportFragmentManager(), "about");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
