package com.welranex.changyou.utils;

/**
 * 防止快速连续点击
 */
public class FaseClickUtils {

	private static final long INTERVAL = 500;

	private static long lastClickTime;

	/**
	 * true when called again within 500 ms of the previous call.
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long delta = time - lastClickTime;
		lastClickTime = time;
		return delta >= 0 && delta < INTERVAL;
	}
}
