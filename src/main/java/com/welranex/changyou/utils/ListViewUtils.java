/*
 * Sets a ListView's height to the sum of all its rows plus dividers, so every row shows at once.
 */
package com.welranex.changyou.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 让嵌在 ScrollView 里的 ListView 显示全部行
 */
public class ListViewUtils {

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int count = listAdapter.getCount();
		int totalHeight = 0;
		for (int i = 0; i < count; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			// Zero specs are unspecified, so each freshly built row reports its natural height.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: three rows of 100 px and a 2 px divider give 300 + 2 * 2 = 304.
		params.height = totalHeight
				+ (count > 1 ? listView.getDividerHeight() * (count - 1) : 0);
		listView.setLayoutParams(params);
	}
}
