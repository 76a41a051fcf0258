/*
 * Wraps android.util.Log behind one static level shared by the whole process, so each call logs
 * only when that level reaches the call's threshold; with the default of 1, only error and
 * logError produce output.
 */
package com.garrirex.util;

import android.util.Log;

public final class AppLog {
	// 0 = off, above 0 = errors, 3 and above = info, 4 and above = debug
	private static int logLevel = 1;
	
	public static void setLogLevel(final int level) {
		logLevel = level;
	}
	public static void debug(final String tag, final String msg) {
		if (logLevel >= 4) {
			Log.d(tag, msg);
		}
	}

	public static void info(final String tag, final String msg) {
		if (logLevel >= 3) {
			Log.i (tag, msg);
		}
	}
	
	public static void error(final String tag, final String msg) {
		if (logLevel > 0) {
			Log.e(tag, msg);
		}
	}
		
	public static void logError(final String tag, final String content, final Throwable e) {
		if (logLevel > 0) {
			Log.e(tag, content, e);
		}
	}
}
