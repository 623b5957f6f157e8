/*
 * Converts dp to pixels with the display density; adding 0.5 before truncating rounds to nearest,
 * so 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
 */
package com.welranex.changyou.utils;

import android.content.Context;

/**
 * 像素换算
 */
public class PixelUtil {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
