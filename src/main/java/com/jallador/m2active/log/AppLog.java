/*
 * Forwards each log call straight to android.util.Log at the matching level, passing the caller's
 * tag, message and optional Throwable through unchanged. Nothing is filtered, buffered or
 * reformatted, so which messages show depends only on the Android log's own settings.
 */
package com.jallador.m2active.log;

import android.util.Log;

/**
 * The client's log, written to Android's log under the caller's tag.
 */
public class AppLog {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void info(String tag, String message, Throwable e) {
		Log.i(tag, message, e);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void warn(String tag, String message, Throwable e) {
		Log.w(tag, message, e);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void error(String tag, String message, Throwable e) {
		Log.e(tag, message, e);
	}
}
