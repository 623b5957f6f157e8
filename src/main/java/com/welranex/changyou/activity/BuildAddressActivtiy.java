/*
 * Shows the server's address pages in a WebView and exposes the changyou JavaScript object to
 * them. Without a killId the plain address list is loaded. With a killId the build page is loaded,
 * and an address the page sends through extendAddress is returned to the caller as the result.
 * Navigation is kept to pages on the app's server, and the back button steps through the WebView
 * history before closing.
 */
package com.welranex.changyou.activity;

import com.welranex.changyou.http.HttpUrlUtil;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.utils.L;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildAddressActivtiy extends BaseActivity {
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private String killId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_build_address);
		setTitle("地址管理");
		getLeftLayout().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mWebView.canGoBack()){
					mWebView.goBack();
				}else{
					finish();
				}
			}
		});
		initView();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initView(){
		killId = getIntent().getStringExtra("killId");
		String url = null;
		// The token, and the killId when one is given, are added as query parameters to the chosen
		// address URL.
		if(killId == null){
			url = HttpUrlUtil.URL_ADDRESS + "&token=" + PrefUtils.getPrefString(this, "token", "");
		}else{
			url = HttpUrlUtil.URL_ADDRESS_BUILD + "&token=" + PrefUtils.getPrefString(this, "token", "") +
					"&killId=" + killId;
		}
		// 日志中不输出token
		L.d("BuildAddressActivtiy--->" + url.replaceAll("token=[^&]*", "token=***"));
		mWebView = (WebView)findViewById(R.id.web_address);
		mProgressBar = (ProgressBar)findViewById(R.id.pb_web_address);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);    
		mWebView.getSettings().setBuiltInZoomControls(true); 
		// Pinch zoom stays on, and the on-screen zoom buttons are hidden on API 11 and later,
		// where this setter exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {     
			mWebView.getSettings().setDisplayZoomControls(false);    
		}
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new WebViewClient() {  
			          
	        @Override  
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	            // 只打开本应用服务器的页面，其他网站的页面拿不到 changyou 接口
	            if (url.startsWith(HttpUrlUtil.SERVER + "/")) {
	                view.loadUrl(url);  
	            }
	            // Returning true for every URL stops the WebView from following links by itself;
	            // only URLs that match are loaded explicitly.
	            return true;  
	        }  
	    }); 
		// Page scripts reach WebAppInterface through the global name changyou, as
		// changyou.extendAddress(json).
		mWebView.addJavascriptInterface(new WebAppInterface(),"changyou");
		mWebView.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        // The back key first steps back through the page history and closes the screen only
	        // when there is no earlier page.
	        if (mWebView.canGoBack()) {  
	        	mWebView.goBack(); // goBack()表示返回WebView的上一页面  
	        	return true;
	        } else{
	        	finish();
	        }
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	public class WebAppInterface {
		 
        @JavascriptInterface
        public void extendAddress(String stringFormJs) {
        	try {
        		// stringFormJs must be a JSON object with the fields userName, mobileNumber,
        		// addressDesc and addressId. If parsing fails, the error is only printed and
        		// nothing is returned.
        		if(killId != null){
        			JSONObject json = new JSONObject(stringFormJs);
        			Intent intent = new Intent();
        			intent.putExtra("userName", JsonUtils.getData(json, "userName"));
        			intent.putExtra("mobileNumber", JsonUtils.getData(json, "mobileNumber"));
        			intent.putExtra("addressDesc", JsonUtils.getData(json, "addressDesc"));
        			intent.putExtra("addressId", JsonUtils.getData(json, "addressId"));
        			setResult(RESULT_OK, intent);
        			finish();
        		}else{
        			// 接口在 WebView 的线程上被调用，WebView 只能在主线程上使用
        			runOnUiThread(new Runnable() {
        				public void run() {
        					mWebView.goBack();
        				}
        			});
        		}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        }
    }
	
	class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mProgressBar.setProgress(newProgress);
			// The bar is hidden once a load reaches 100 percent.
			if(newProgress == 100){
				mProgressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}
		

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// JavaScript alerts appear as short toasts. Confirming the JsResult lets the page
			// script continue.
			T.showShort(BuildAddressActivtiy.this, message);
			result.confirm();
			return true;
		}

	}

}
