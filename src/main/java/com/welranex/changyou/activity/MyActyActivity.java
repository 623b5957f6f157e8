/*
 * Reuses MyOrderDescActivity to show the user's own activities: onCreate changes the title, and
 * getPageUrl appends only the stored token to URL_MY_ACTY.
 */
package com.welranex.changyou.activity;

import android.os.Bundle;

import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.utils.PrefUtils;

/**
 * 我的活动：我参加的活动页面
 */
public class MyActyActivity extends MyOrderDescActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("我的活动");
    }

    @Override
    protected String getPageUrl() {
        return HttpUrlUtil.URL_MY_ACTY + "token=" + PrefUtils.getPrefString(this, "token", "");
    }
}
