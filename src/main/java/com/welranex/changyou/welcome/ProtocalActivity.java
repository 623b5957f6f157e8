/*
 * Shows the user registration agreement from the bundled asset page cyxy.html in a WebView, with a
 * back control that hides the keyboard and closes the screen.
 */
package com.welranex.changyou.welcome;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyousports.R;

/**
 * 畅游用户注册协议
 */
public class ProtocalActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_protocol);
        setTitle("畅游协议");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mWebView = (WebView) findViewById(R.id.web_protocol);
        mWebView.loadUrl("file:///android_asset/cyxy.html");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links clicked in the page load into this same WebView. Returning true tells the
                // WebView the load was handled here instead of being passed to another app.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
    }
}
