package sample.translate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the host does for the tests and the start: the launcher's start and the main loop. */
final class Host {
	/** Starts the activity that the package's launcher intent names, as the launcher does. */
	static ActivityController<? extends TranslateBase> launch() throws ClassNotFoundException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<?> activity = Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(activity.asSubclass(TranslateBase.class), intent).setup();
	}

	/** The result page: the WebView that home_stub inflated in place of itself, or null. */
	static WebView webView(TranslateBase activity) {
		ViewGroup root = activity.findViewById(R.id.rootview);
		Object first = ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
		return first instanceof WebView ? (WebView) first : null;
	}

	/** Runs the main loop until the background work has made the WebView load a URL. */
	static String loadedUrl(TranslateBase activity) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			WebView webView = webView(activity);
			if (webView != null && shadowOf(webView).getLastLoadedUrl() != null)
				return shadowOf(webView).getLastLoadedUrl();
			Thread.sleep(10);
		}
		return null;
	}
}
