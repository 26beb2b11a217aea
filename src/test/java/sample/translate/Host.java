/*
 * Gives tests and Launch shared steps: starting the translator as the launcher would, finding its
 * result WebView, and running the main loop until posted work such as a Snackbar or a page load
 * has happened.
 */
package sample.translate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

/** What the host does for the tests and the start: the launcher's start and the main loop. */
final class Host {
	/** Starts the activity that the package's launcher intent names, as the launcher does. */
	static ActivityController<? extends TranslateBase> launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<?> activity = Class.forName(intent.getComponent().getClassName());
		// asSubclass fails unless the launcher's activity extends TranslateBase; setup takes it
		// through create, start and resume so it is on screen.
		return Robolectric.buildActivity(activity.asSubclass(TranslateBase.class), intent).setup();
	}

	/** The result page: the WebView that home_stub inflated in place of itself, or null. */
	static WebView webView(TranslateBase activity) {
		ViewGroup root = activity.findViewById(R.id.rootview);
		// Looks in the last child of rootview, which must be a ViewGroup; until a search inflates
		// the stub, its first child is not a WebView.
		Object first = ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
		return first instanceof WebView ? (WebView) first : null;
	}

	/** Runs the main loop and returns the text of the Snackbar then shown. */
	static String snackbarText(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
	}

	/** Types the word into the search box, presses search and returns the URL that then loads. */
	static String search(TranslateBase activity, String word) throws Exception {
		((EditText) activity.findViewById(R.id.searchtext)).setText(word);
		activity.findViewById(R.id.searchbutton).performClick();
		return loadedUrl(activity, word);
	}

	/**
	 * Runs the main loop until the WebView loads the translation of the word, then finishes that
	 * page as the WebView does. Returns the URL, or null when none came.
	 */
	static String loadedUrl(TranslateBase activity, String word) throws Exception {
		// Matches the query the app builds from the trimmed, URL-encoded word: " big tree " gives
		// "?&q=big+tree&".
		String query = "?&q=" + URLEncoder.encode(word.trim(), "UTF-8") + "&";
		// 500 rounds with 10 ms sleeps bound the wait to about five seconds plus the idle time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			WebView webView = webView(activity);
			String url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
			if (url != null && url.contains(query)) {
				// The shadow never calls onPageFinished, so it is called here; the app's
				// end-of-page work, such as enabling the search button again, depends on it.
				shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
				return url;
			}
			Thread.sleep(10);
		}
		return null;
	}
}
