/*
 * Sends app errors to the Android log under one tag; register adds a process-wide
 * uncaught-exception handler once, and the report methods log one entry each without needing it.
 */
package reporting;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Reports errors to the device log; once registered, it logs the exceptions that end the app too. */
public final class ErrorReporter {
	private static final String TAG = "ErrorReporter";
	private static boolean registered;

	public static synchronized void register(Activity activity) {
		// Set under the class lock, the flag turns repeat calls into no-ops, so the handler is
		// never wrapped twice.
		if (registered) return;
		registered = true;
		final String client = activity.getPackageName();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			Log.e(TAG, client + ": uncaught exception in " + thread.getName(), e);
			// Passing the exception on lets the handler installed before still run after the log
			// entry.
			if (previous != null) previous.uncaughtException(thread, e);
		});
	}

	public static void reportError(Context context, String client, String message, boolean fatal, String source) {
		String text = client + " " + source + ": " + message;
		// Fatal reports log at error level, others at warning.
		if (fatal) Log.e(TAG, text); else Log.w(TAG, text);
	}

	public static void reportException(Context context, String client, Exception e) {
		Log.e(TAG, client, e);
	}
}
