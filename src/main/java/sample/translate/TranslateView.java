/*
 * Main translator screen. It reads its starting languages from the base prefs keys "from_language"
 * and "to_language", which are separate from the per-widget keys. The camera menu item appears
 * only when the plugin package checked by isPackageInstalled is present. onPause writes the static
 * current languages back to the same keys, so the next launch starts with them.
 */
package sample.translate;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

public final class TranslateView extends TranslateBase {
	@Override
	protected String getSourceLanguage()
	{
		return prefs.getString("from_language", getString(R.string.default_language_code));
	}

	@Override
	protected String getTargetLanguage()
	{
		return prefs.getString("to_language", getString(R.string.default_to_language_code));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		// Removing the item here means startOcrCapture is reachable from the menu only when the
		// package is installed.
		if (!isPackageInstalled("demo.plugin.ocr", getPackageManager()))
			menu.removeItem(R.id.menu_camera);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			resetSearch();
			return true;
		case R.id.menu_camera:
			startOcrCapture();
			return true;
		case R.id.menu_about:
			new TranslateBase.AboutDialog().show(getSupportFragmentManager(), "about");
			return true;
		case R.id.menu_preferences:
			openPreferences();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	

	@Override
	protected void onPause() {
		SharedPreferences.Editor editor = prefs.edit();
		// These are the static fields the spinner listeners update, so whatever either screen
		// chose last is saved.
		editor.putString("from_language", sourceLanguage);
		editor.putString("to_language", targetLanguage);
		editor.apply();
		super.onPause();
	}

}
