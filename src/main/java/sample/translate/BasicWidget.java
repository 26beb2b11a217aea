/*
 * Keeps a home-screen widget per id that shows its saved source and target language names and
 * opens TranslateWidget when tapped. onUpdate reads each widget's language codes from the
 * "sample.translate" preferences file and calls updateWidget. updateWidget builds the RemoteViews
 * and the click intent. SaveButtonListener writes the per-widget keys before calling updateWidget
 * directly, and onDeleted removes the same keys once the host deletes a widget.
 */
package sample.translate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.Locale;

public final class BasicWidget extends AppWidgetProvider {

	/**
	 * Splits only at the first underscore, so "en_US" becomes Locale("en", "US") and "de" becomes
	 * Locale("de"), while "zh_Hant_TW" gives language "zh" and country "Hant_TW". A null argument
	 * throws NullPointerException at indexOf.
	 */
	public static Locale parseLocale(String fullLocale) {
		int underscoreIndex = fullLocale.indexOf('_');
		if (underscoreIndex != -1)
			return new Locale(fullLocale.substring(0, underscoreIndex), fullLocale.substring(underscoreIndex+1));
		else
			return new Locale(fullLocale);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Get all ids
		final int N = appWidgetIds.length;

		// Perform updating on each widget
		SharedPreferences prefs = context.getSharedPreferences("sample.translate", Context.MODE_PRIVATE);
		for (int i=0; i<N; i++)
		{
			int widgetId = appWidgetIds[i];
			// Keys carry the widget id, so each placed widget keeps its own pair; a widget that
			// was never configured falls back to the resource defaults.
			String from_language_code = prefs.getString("from_language_" + widgetId, context.getString(R.string.default_language_code));
			String to_language_code = prefs.getString("to_language_" + widgetId, context.getString(R.string.default_to_language_code));
			updateWidget(context, appWidgetManager, widgetId, from_language_code, to_language_code);
		}
	}

	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, String from_language_code, String to_language_code)
	{
		Intent intent = new Intent(context, TranslateWidget.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		// The widget id is used as the request code so each widget gets a distinct PendingIntent.
		// With one shared code, FLAG_UPDATE_CURRENT would overwrite the id extra, and every widget
		// would open the last one's settings.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Get the layout for the App Widget
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		// On click intent
		views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

		// The title is the display name of the source language, a space, then the target's, such
		// as "German English". If the source code is null, the title starts with a space.
		String title = "";
		if (from_language_code != null)
			title = title.concat(parseLocale(from_language_code).getDisplayLanguage());
		if (to_language_code != null)
			title = title.concat(" " + parseLocale(to_language_code).getDisplayLanguage());
		views.setTextViewText(R.id.widget_title, title);

		// Tell the AppWidgetManager to perform an update on the current app widget
		appWidgetManager.updateAppWidget(widgetId, views);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		SharedPreferences prefs = context.getSharedPreferences("sample.translate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		for (int i=0; i<N; i++) {
			// Delete the preferences associated with this widget
			editor.remove("from_language_" + appWidgetIds[i]);
			editor.remove("to_language_" + appWidgetIds[i]);
		}
		// commit writes synchronously, so the keys are gone before the provider returns.
		editor.commit();
	}
}
