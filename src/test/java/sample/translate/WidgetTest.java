/*
 * Tests the home-screen widget. Its configure screen saves a language pair per widget id and
 * updates that widget. BasicWidget draws each widget's pair and cleans up on delete, and each
 * widget's button opens TranslateWidget with that widget's languages. Widgets are created through
 * ShadowAppWidgetManager and pairs are read from the named preference file.
 */
package sample.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application context;
	private ShadowAppWidgetManager host;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		host = shadowOf(AppWidgetManager.getInstance(context));
		// Widget pairs live in this named file under from_language_<id> and to_language_<id>,
		// apart from the default preferences the translator uses.
		prefs = context.getSharedPreferences("sample.translate", Context.MODE_PRIVATE);
	}

	private String title(int widgetId) {
		// Reads the title from the views the shadow host built for that widget's last update.
		return ((TextView) host.getViewFor(widgetId).findViewById(R.id.widget_title)).getText().toString();
	}

	private static Intent forWidget(Class<?> activity, int widgetId) {
		// The widget id extra is how WidgetConfigure and TranslateWidget learn which widget they
		// serve.
		return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	}

	@Test
	public void configureStoresTheLanguagesAndUpdatesTheWidget() {
		int widgetId = host.createWidget(BasicWidget.class, R.layout.widget_layout);
		WidgetConfigure configure = Robolectric.buildActivity(WidgetConfigure.class, forWidget(WidgetConfigure.class, widgetId)).setup().get();
		// Defaults are English and German, and the result stays cancelled until saving, so leaving
		// without a save tells the host the setup was abandoned.
		assertEquals(0, configure.fromSpinner.getSelectedItemPosition());
		assertEquals(1, configure.toSpinner.getSelectedItemPosition());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());

		// Positions 2 and 5 store fr and pt_BR, and the title names both languages without the
		// region.
		configure.fromSpinner.setSelection(2);
		configure.toSpinner.setSelection(5);
		configure.findViewById(R.id.save_button).performClick();
		assertEquals("fr", prefs.getString("from_language_" + widgetId, null));
		assertEquals("pt_BR", prefs.getString("to_language_" + widgetId, null));
		assertEquals("French Portuguese", title(widgetId));
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The result echoes the widget id, as the widget host expects from a configure screen.
		assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(configure.isFinishing());
	}

	@Test
	public void configureWithoutAWidgetCloses() {
		// Started without a widget id, the configure screen closes at once.
		assertTrue(Robolectric.buildActivity(WidgetConfigure.class).setup().get().isFinishing());
	}

	@Test
	public void updateShowsEachWidgetsLanguagesAndDeleteRemovesThem() {
		int[] ids = host.createWidgets(BasicWidget.class, R.layout.widget_layout, 2);
		// Creating the widgets runs an update; with no stored pair each widget shows the default
		// English German.
		assertEquals("English German", title(ids[0]));
		prefs.edit().putString("from_language_" + ids[1], "es").putString("to_language_" + ids[1], "it").commit();
		// Delivering the update broadcast by hand makes each widget reread its own keys.
		new BasicWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
		assertEquals("English German", title(ids[0]));
		assertEquals("Spanish Italian", title(ids[1]));

		// Each widget's button carries its own id to TranslateWidget.
		host.getViewFor(ids[1]).findViewById(R.id.widget_button).performClick();
		Intent open = shadowOf(context).getNextStartedActivity();
		assertEquals(TranslateWidget.class.getName(), open.getComponent().getClassName());
		assertEquals(ids[1], open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		prefs.edit().putString("from_language_" + ids[0], "fr").putString("to_language_" + ids[0], "de").commit();
		// Deleting one widget removes only its keys; the other widget's pair stays.
		new BasicWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
		assertFalse(prefs.contains("from_language_" + ids[1]));
		assertFalse(prefs.contains("to_language_" + ids[1]));
		assertEquals("fr", prefs.getString("from_language_" + ids[0], null));
	}

	@Test
	public void translateWidgetUsesTheWidgetsLanguages() throws Exception {
		int widgetId = host.createWidget(BasicWidget.class, R.layout.widget_layout);
		prefs.edit().putString("from_language_" + widgetId, "es").putString("to_language_" + widgetId, "fr").commit();
		// TranslateWidget is a TranslateBase, so Host.search works on it, and it takes the
		// widget's pair instead of the stored translator languages.
		TranslateWidget activity = Robolectric.buildActivity(TranslateWidget.class, forWidget(TranslateWidget.class, widgetId)).setup().get();
		assertEquals("Spanish", ((Spinner) activity.findViewById(R.id.FromLanguage)).getSelectedItem());
		assertTrue(Host.search(activity, "casa").contains("&from=es&to=fr&"));

		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
		// Its toolbar menu holds only the About item.
		assertEquals(1, menu.size());
		assertEquals(R.id.menu_about, menu.getItem(0).getItemId());
	}
}
