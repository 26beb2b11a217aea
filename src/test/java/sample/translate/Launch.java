/*
 * Runs one session of the app with no assertions and prints the resulting screen state, so it
 * fails only when a step throws.
 */
package sample.translate;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app under Robolectric, the host here; not a test. It starts the activity of
 * the package's launcher intent, types -Dword into the search box, presses the search button and
 * prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		TranslateBase activity = Host.launch().get();
		// Without -Dword no search runs, loaded stays null and the last line reports the data page
		// the WebView last showed, or nothing when none was inflated.
		String word = System.getProperty("word", "");
		String loaded = word.isEmpty() ? null : Host.search(activity, word);
		WebView webView = Host.webView(activity);
		// The closed mark shows when the activity finished itself during launch.
		System.out.println("screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
		System.out.println("toolbar title: " + activity.getSupportActionBar().getTitle());
		System.out.println("from: " + ((Spinner) activity.findViewById(R.id.FromLanguage)).getSelectedItem());
		System.out.println("to: " + ((Spinner) activity.findViewById(R.id.ToLanguage)).getSelectedItem());
		System.out.println("search text: " + ((EditText) activity.findViewById(R.id.searchtext)).getText());
		System.out.println("web view loaded: " + (loaded != null ? loaded
				: webView == null ? "nothing" : shadowOf(webView).getLastLoadDataWithBaseURL().data));
	}
}
