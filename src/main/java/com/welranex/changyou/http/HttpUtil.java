package com.welranex.changyou.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * 全局共用的异步 HTTP 客户端
 */
public class HttpUtil {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	static {
		client.setResponseTimeout(12 * 1000);
	}

	public static AsyncHttpClient getClient() {
		return client;
	}

	/**
	 * The handler's callbacks run on the looper of the calling thread.
	 */
	public static void post(String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		client.post(url, params, responseHandler);
	}
}
