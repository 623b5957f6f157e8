/*
 * Sends debug and error messages to the Android log under one shared tag.
 */
package com.welranex.changyou.utils;

import android.util.Log;

/**
 * 日志
 */
public class L {

	private static final String TAG = "changyou";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
