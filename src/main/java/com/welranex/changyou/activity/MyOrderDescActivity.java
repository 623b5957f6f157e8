/*
 * Shows an order detail web page in a WebView, built from a base order URL, the saved login token
 * and the killId passed in the launching Intent. onCreate sets the layout and wires the title
 * bar's left button, then initView configures the WebView and loads the page. Both the left button
 * and the hardware back key first step back through the WebView history and close the screen only
 * when there is none left. MyWebChromeClient drives the progress bar and turns page alerts into
 * short toasts.
 */
package com.welranex.changyou.activity;

import com.welranex.changyou.http.HttpUrlUtil;
import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

public class MyOrderDescActivity extends BaseActivity {


    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Read from the "killId" Intent extra in initView before getPageUrl runs; a missing extra is
     * concatenated as the text "null".
     */
    private String killId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentLayout(R.layout.activity_my_order_desc);
        this.setTitle("订单详情");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();//web返回上一页
                } else {
                    finish();//finish当前页面
                }
            }
        });
        initView();

    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
        killId = getIntent().getStringExtra("killId");

        String url = getPageUrl();
        mWebView = (WebView) findViewById(R.id.web_my_order);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_web_my_order);//加载loading
        mWebView.getSettings().setJavaScriptEnabled(true);//网页中JavaScript能被执行。
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setDisplayZoomControls(false);
        }

        mWebView.setWebChromeClient(new MyWebChromeClient());

        // Every link the page follows is loaded in this same WebView instead of being handed to
        // another app, so it enters the history that the back handling walks.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                webView.loadUrl(s);
                return true;
            }

        });
        mWebView.loadUrl(url);
    }

    /** The page this screen shows; GroupActyActivity and MyActyActivity show theirs the same way. */
    protected String getPageUrl() {
        // The token falls back to an empty string when none is saved, giving "&token=&killId=...";
        // both parameters are appended with "&" directly after the base URL value.
        return HttpUrlUtil.URL_ORDER_DESC + "&token=" + PrefUtils.getPrefString(this, "token", "") +
                "&killId=" + killId;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果按下的是回退键且历史记录里确实还有页面
        if(keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_BACK && !mWebView.canGoBack()){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    class MyWebChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView webView, int i) {
            mProgressBar.setProgress(i);
            // The bar is hidden at 100 and nothing here makes it visible again, so later
            // navigations inside the page load without it.
            if(i==100){
                mProgressBar.setVisibility(View.GONE);//不显示进度条
            }
            super.onProgressChanged(webView, i);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String inspect,
                                 JsResult result) {
            // The alert text becomes a toast and is confirmed at once, so a script waiting on
            // alert() continues; returning true stops the WebView from showing its own dialog.
            T.showShort(MyOrderDescActivity.this,inspect);
            result.confirm();
            return true;
        }
    }
}
