/*
 * Builds one display-options object on first use and returns that same instance afterwards.
 * Loading, empty-URI and failed images all show the same drawable, and results are cached in
 * memory and on disk.
 */
package com.welranex.changyou.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welranex.changyousports.R;

/**
 * 图片加载的显示选项
 */
public class ImageLoaderDisplayOptions {

	private static DisplayImageOptions options;

	public static DisplayImageOptions getOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.login_icon)
					.showImageForEmptyUri(R.drawable.login_icon)
					.showImageOnFail(R.drawable.login_icon)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}
		return options;
	}
}
