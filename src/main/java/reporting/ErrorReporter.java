package reporting;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Reports errors to the device log, and logs the exceptions that end the app once registered. */
public final class ErrorReporter {
	private static final String TAG = "ErrorReporter";

	public static void register(Activity activity) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof Handler) return;
		final Context context = activity.getApplicationContext();
		Thread.setDefaultUncaughtExceptionHandler(new Handler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				Log.e(TAG, context.getPackageName() + ": uncaught exception in " + thread.getName(), e);
				if (previous != null) previous.uncaughtException(thread, e);
			}
		});
	}

	public static void reportError(Context context, String client, String message, boolean fatal, String source) {
		String text = client + " " + source + ": " + message;
		if (fatal) Log.e(TAG, text); else Log.w(TAG, text);
	}

	public static void reportException(Context context, String client, Exception e) {
		Log.e(TAG, client, e);
	}

	private abstract static class Handler implements Thread.UncaughtExceptionHandler {
	}
}
