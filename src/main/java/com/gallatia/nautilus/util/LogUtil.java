/*
 * Wraps android.util.Log at each level behind one flag; since DEBUG_ENABLED is a constant true,
 * every call is forwarded.
 */
package com.gallatia.nautilus.util;

import android.util.Log;

/**
 * 日志打印工具类
 */
public class LogUtil {


	/**
	 * Being a static final constant, setting it to false silences all levels at once and lets
	 * javac drop the guarded calls.
	 */
	private static final boolean DEBUG_ENABLED = true;

	public static void logInfo(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.i(tag, msg);
		}
	}
	
	public static void logVerbose(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.v(tag, msg);
		}
	}
	
	public static void logDebug(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.d(tag, msg);
		}
	}
	
	public static void logWarn(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.w(tag, msg);
		}
	}
	
	public static void logError(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.e(tag, msg);
		}
	}

}
