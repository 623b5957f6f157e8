/*
 * Shows the app's version name, read from the package manager for this app's own package, under
 * the about page title.
 */
package com.welranex.changyou.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyousports.R;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity {

    private TextView mVersionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_about);

        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle("关于");

        mVersionText = (TextView) findViewById(R.id.tv_about_version);
        // If the lookup of the app's own package throws, the stack trace is printed and the text
        // keeps whatever the layout set.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            mVersionText.setText("版本 " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
