/*
 * Save handler for WidgetConfigure. It stores the two chosen language codes under keys suffixed
 * with the widget id and redraws that widget at once. It then returns RESULT_OK with the id, so
 * the host keeps the placed widget.
 */
package sample.translate;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

class SaveButtonListener implements View.OnClickListener {
	final WidgetConfigure configure;
	SaveButtonListener(WidgetConfigure configure) {
		this.configure = configure;
	}

	@Override
	public void onClick(final View v) {
		// The selected item id is used as an index into languageCodes, which holds only when the
		// spinner adapter's ids equal positions in that array.
		final int from_row = (int) configure.fromSpinner.getSelectedItemId();
		final int to_row = (int) configure.toSpinner.getSelectedItemId();

		SharedPreferences prefs = configure.getSharedPreferences("sample.translate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("from_language_" + configure.widgetId, configure.languageCodes[from_row]);
		editor.putString("to_language_" + configure.widgetId, configure.languageCodes[to_row]);
		// commit is synchronous, so TranslateWidget and onUpdate read the new values even if they
		// run right after this.
		editor.commit();

		// Push widget update with the newly chosen languages
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(configure);

		BasicWidget.updateWidget(configure, appWidgetManager, configure.widgetId, configure.languageCodes[from_row], configure.languageCodes[to_row]);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		// The host expects the widget id back in the result; without it the placement is treated
		// as incomplete.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configure.widgetId);
		configure.setResult(Activity.RESULT_OK, resultValue);
		configure.finish();
	}
}
