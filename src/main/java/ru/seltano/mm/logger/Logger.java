package ru.seltano.mm.logger;

import android.util.Log;

/**
 * The library's log, written to the Android log under "MM/" + tag.
 */
public class Logger {
	public static void v(String tag, String msg) {
		Log.v("MM/" + tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i("MM/" + tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e("MM/" + tag, msg);
	}
}
