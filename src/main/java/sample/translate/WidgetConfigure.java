/*
 * Configuration screen the host opens when a widget is placed. It preselects the default source
 * and target codes in two spinners and reads the widget id from the launching intent. Saving is
 * left to SaveButtonListener, which stores the choice, redraws the widget and sets RESULT_OK.
 * Leaving any other way keeps RESULT_CANCELED, so the host drops the widget.
 */
package sample.translate;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

public final class WidgetConfigure extends FragmentActivity {
	Spinner fromSpinner, toSpinner;
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Loaded from R.array.languageCodeArray and shared with SaveButtonListener, which indexes it
	 * by the spinners' selected ids.
	 */
	String[] languageCodes;
	/**
	 * Built during field initialization with this, so the listener can read the spinners and
	 * languageCodes that onCreate assigns later.
	 */
	final View.OnClickListener mOnClickListener = new SaveButtonListener(this);

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widgetconfigure);
		findViewById(R.id.save_button).setOnClickListener(mOnClickListener);
		fromSpinner = (Spinner) findViewById(R.id.widget_from_language);
		toSpinner = (Spinner) findViewById(R.id.widget_to_language);
		languageCodes = getResources().getStringArray(R.array.languageCodeArray);
		String prefLanguage = getString(R.string.default_language_code);
		// If the default code is not in the array, the spinner keeps its initial selection.
		for (int i=0; i<languageCodes.length; i++) { // select prefLanguage as default/initial from language
			if (prefLanguage.equals(languageCodes[i])) {
				fromSpinner.setSelection(i);
				break;
			}
		}
		prefLanguage = getString(R.string.default_to_language_code);
		for (int i=0; i<languageCodes.length; i++) { // select prefLanguage as default/initial to language
			if (prefLanguage.equals(languageCodes[i])) {
				toSpinner.setSelection(i);
				break;
			}
		}

		// Find the widget id from the intent. 
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// The cancel result set at the start is still in place, so finishing here abandons the
			// placement.
			finish();
		}
	}

}
