/*
 * Shows a club's activity list through MyOrderDescActivity's page: onCreate only sets the title,
 * and getPageUrl joins URL_GROUP_ACTY, the stored token and the group_id extra as query
 * parameters.
 */
package com.welranex.changyou.activity;

import android.os.Bundle;

import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.utils.PrefUtils;

/**
 * 群活动：俱乐部的活动列表页面
 */
public class GroupActyActivity extends MyOrderDescActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("群活动");
    }

    @Override
    protected String getPageUrl() {
        return HttpUrlUtil.URL_GROUP_ACTY + "token=" + PrefUtils.getPrefString(this, "token", "")
                + "&groupId=" + getIntent().getStringExtra("group_id");
    }
}
