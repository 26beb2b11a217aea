/*
 * Tests the translator screen end to end under Robolectric: the stored languages and how they are
 * saved, how a search builds its URL and which inputs show a local page instead, the language swap
 * and the clear button, links that the result page hands to handleUrl, back and home, recreation,
 * and the redirect a foreign receiver causes. Searches go through Host, which runs the main loop
 * and finishes each page load.
 */
package sample.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TranslateViewTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static EditText searchText(TranslateBase activity) {
		return activity.findViewById(R.id.searchtext);
	}

	/** Searches for a word that loads no URL and returns the page shown instead. */
	private static String shownFor(TranslateBase activity, String word) {
		searchText(activity).setText(word);
		activity.findViewById(R.id.searchbutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(Host.webView(activity)).getLastLoadDataWithBaseURL().data;
	}

	private static void select(TranslateBase activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's speech engine reports that it is ready, as a device's does after a start. */
	private static ShadowTextToSpeech speechReady() {
		// The shadow never reports readiness itself; calling onInit with SUCCESS is what enables
		// the speech links and speaking checked below. It uses the last engine made, which the
		// launch must have created.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	@Test
	public void startShowsTheTranslatorWithTheStoredLanguages() throws Exception {
		// Stored codes pick the spinner entries by display name, so pt_BR shows as Portuguese
		// (Brazil).
		prefs.edit().putString("from_language", "fr").putString("to_language", "pt_BR").commit();
		ActivityController<? extends TranslateBase> controller = Host.launch();
		TranslateBase activity = controller.get();
		assertTrue(activity instanceof TranslateView);
		assertFalse(activity.isFinishing());
		assertEquals("Translate", activity.getSupportActionBar().getTitle());
		assertNotNull(((Toolbar) activity.findViewById(R.id.my_toolbar)).getLogo());
		assertEquals("French", ((Spinner) activity.findViewById(R.id.FromLanguage)).getSelectedItem());
		assertEquals("Portuguese (Brazil)", ((Spinner) activity.findViewById(R.id.ToLanguage)).getSelectedItem());
		// The clear button is hidden while the box is empty.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.clearbutton).getVisibility());

		select(activity, R.id.ToLanguage, 1);
		// Pausing saves the chosen to-language; position 1 is stored as de.
		controller.pause();
		assertEquals("de", prefs.getString("to_language", null));
	}

	@Test
	public void searchLoadsTheEndpointAndWaitsForThePage() throws Exception {
		TranslateBase activity = Host.launch().get();
		searchText(activity).setText(" house ");
		activity.findViewById(R.id.searchbutton).performClick();
		// While a search runs the button is off and a placeholder page shows; finishing the page
		// in Host.loadedUrl turns the button on again.
		assertFalse(activity.findViewById(R.id.searchbutton).isEnabled());
		assertTrue(shadowOf(Host.webView(activity)).getLastLoadDataWithBaseURL().data.contains("Translating…"));
		String url = Host.loadedUrl(activity, "house");
		// Without a stored endpoint the default address is used; the word is trimmed, and the s
		// parameter joins the package name and version.
		assertTrue(url, url.startsWith("https://service.example/translate.php?&q=house&ql="));
		assertTrue(url, url.contains("&from=en&to=de&s=sample.translate-4.2&l=en&uid=emulator&h="));
		assertTrue(url, url.contains("&w="));
		// There is no dz parameter until a promo date is stored, as resultPageLinks shows.
		assertFalse(url, url.contains("&dz="));
		assertTrue(activity.findViewById(R.id.searchbutton).isEnabled());

		// A stored endpoint replaces the default for the next search, in the form ConfigCheckTest
		// stores it.
		prefs.edit().putString("endpoint", "http://127.0.0.1:1/t").commit();
		searchText(activity).setText("tree");
		// Enter in the search box searches like the button.
		searchText(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		url = Host.loadedUrl(activity, "tree");
		assertTrue(url, url.startsWith("http://127.0.0.1:1/t?&q=tree&"));
		assertTrue(url, url.contains("&qt="));
	}

	@Test
	public void searchBranches() throws Exception {
		TranslateBase activity = Host.launch().get();
		// A blank box searches nothing, so the result stub is never inflated.
		searchText(activity).setText("   ");
		activity.findViewById(R.id.searchbutton).performClick();
		assertNull(Host.webView(activity));

		// The @status@ word shows a local status page with the package, version and device instead
		// of sending a request.
		assertTrue(shownFor(activity, "@status@").contains("sample.translate-4.2<br>Device: "));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the search show a connection error page with its image asset
		// instead of loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		String page = shownFor(activity, "house");
		assertTrue(page.contains(activity.getString(R.string.msg_connection_problem)));
		assertTrue(page.contains("file:///android_asset/error_mark.png"));

		// the same language on both sides shows the word itself, linked for speech once it is ready
		select(activity, R.id.ToLanguage, 0);
		// The word is HTML-escaped in the page.
		assertTrue(shownFor(activity, "a&b").contains("<br><br>a&amp;b</body>"));
		speechReady();
		// Once speech is ready the word becomes a tts link whose path is URL-encoded, so & turns
		// into %26.
		assertTrue(shownFor(activity, "a&b").contains("<a href=\"tts://a%26b\">a&amp;b</a>"));
	}

	@Test
	public void languagesAreChosenAndSwapped() throws Exception {
		TranslateBase activity = Host.launch().get();
		select(activity, R.id.FromLanguage, 2);
		// Position 2 of the from-spinner is French; the to-language stays German.
		assertTrue(Host.search(activity, "maison").contains("&from=fr&to=de&"));

		activity.findViewById(R.id.arrowbutton).performClick();
		// The arrow swaps both spinners and announces the new pair in a Snackbar.
		assertEquals("German » French", Host.snackbarText(activity));
		assertEquals("German", ((Spinner) activity.findViewById(R.id.FromLanguage)).getSelectedItem());
		assertEquals("French", ((Spinner) activity.findViewById(R.id.ToLanguage)).getSelectedItem());
		assertTrue(Host.search(activity, "Haus").contains("&from=de&to=fr&"));
	}

	@Test
	public void clearButtonShowsWithTextAndEmptiesTheBox() throws Exception {
		TranslateBase activity = Host.launch().get();
		View clear = activity.findViewById(R.id.clearbutton);
		searchText(activity).setText("house");
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", searchText(activity).getText().toString());
		assertEquals(View.INVISIBLE, clear.getVisibility());
		// Clearing also hides the button again and puts focus back in the box.
		assertTrue(searchText(activity).hasFocus());
	}

	@Test
	public void resultPageLinks() throws Exception {
		TranslateBase activity = Host.launch().get();
		// False hands ordinary web links back to the WebView; true means the app handled the link
		// itself.
		assertFalse(activity.handleUrl("https://example.org/"));

		assertTrue(activity.handleUrl("market://details?id=x"));
		assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
		// Opening a store link records today as promo_date, and later searches carry it as dz.
		assertEquals(activity.getCurrentDate(), prefs.getString("promo_date", null));
		assertTrue(Host.search(activity, "house").contains("&dz=" + activity.getCurrentDate()));

		ShadowTextToSpeech tts = speechReady();
		// German must be reported available for the engine to switch to it; the link path is
		// URL-decoded before it is spoken.
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
		assertTrue(activity.handleUrl("tts://gro%C3%9Fes+Haus"));
		assertEquals("großes Haus", tts.getLastSpokenText());
		assertEquals(Locale.GERMAN, tts.getCurrentLanguage());

		// A malformed escape is consumed yet changes nothing, so the box still holds house from
		// the earlier search.
		assertTrue(activity.handleUrl("translate://word/%zz"));
		assertEquals("house", searchText(activity).getText().toString());
		assertTrue(activity.handleUrl("translate://word/big%20tree"));
		assertEquals("big tree", searchText(activity).getText().toString());
		// A word link fills the box and searches at once, and that search's URL ends with &TTS.
		assertTrue(Host.loadedUrl(activity, "big tree").endsWith("&TTS"));
	}

	@Test
	public void backClearsTheSearchThenCloses() throws Exception {
		TranslateBase activity = Host.launch().get();
		Host.search(activity, "house");
		// The first back press only resets the search and blanks the page; the second closes the
		// screen.
		activity.onBackPressed();
		assertEquals("", searchText(activity).getText().toString());
		assertEquals("about:blank", shadowOf(Host.webView(activity)).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homeResetsTheSearch() throws Exception {
		TranslateBase activity = Host.launch().get();
		Host.search(activity, "house");
		// The home item resets the search the same way as a first back press.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertEquals("", searchText(activity).getText().toString());
		assertEquals("about:blank", shadowOf(Host.webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void rotationKeepsTheWord() throws Exception {
		ActivityController<? extends TranslateBase> controller = Host.launch();
		Host.search(controller.get(), "house");
		// Recreation keeps the word, so the clear button shows again at once.
		controller.recreate();
		assertEquals("house", searchText(controller.get()).getText().toString());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.clearbutton).getVisibility());
	}

	@Test
	public void aForeignReceiverOpensRedirect() throws Exception {
		ActivityInfo receiver = new ActivityInfo();
		receiver.packageName = "sample.translate";
		receiver.name = "other.app.Receiver";
		// A receiver listed under the app's package but named with a class of another package
		// makes the launch finish at once and start Redirect.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateReceiver(receiver);
		TranslateBase activity = Host.launch().get();
		assertTrue(activity.isFinishing());
		Intent redirect = shadowOf(activity).getNextStartedActivity();
		assertEquals(Redirect.class.getName(), redirect.getComponent().getClassName());

		Redirect screen = Robolectric.buildActivity(Redirect.class, redirect).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.redir_info)).getText().toString().startsWith("This copy of the app is damaged."));
		// The store button on Redirect searches the store for the publisher.
		screen.findViewById(R.id.marketbutton).performClick();
		assertEquals("market://search?q=pub:Sample", shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
