package com.welranex.changyou.http;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Intent;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.welranex.changyou.activity.ConflitActivity;
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.utils.T;

/**
 * Sorts a JSON reply of the app's server: an accepted reply goes to onSuccess(JSONObject), a
 * refused one to onFailure(JSONObject), a failed request to onFailure(). An unknown token (201)
 * asks for a new login; a token replaced by a login on another device (202) opens ConflitActivity.
 */
public class JsonHandler extends JsonHttpResponseHandler {

	private static final int CODE_TOKEN_INVALID = 201;
	private static final int CODE_TOKEN_CONFLICT = 202;

	private Activity activity;

	public JsonHandler(Activity activity) {
		this.activity = activity;
	}

	/** A reply that JsonUtils.getDataSuccess accepts. */
	public void onSuccess(JSONObject response) {
	}

	/** A refused reply: shows the server's msg, then calls onFailure(). */
	public void onFailure(JSONObject response) {
		String msg = JsonUtils.getMsg(response);
		if (msg != null && !activity.isFinishing()) {
			T.showShort(activity, msg);
		}
		onFailure();
	}

	/** Called after a refused reply and after a failed request. */
	public void onFailure() {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		if (response == null) {
			networkFailure();
			return;
		}
		if (JsonUtils.getDataSuccess(response)) {
			onSuccess(response);
			return;
		}
		int resultCode = response.optInt("resultCode");
		if (resultCode == CODE_TOKEN_INVALID) {
			if (!activity.isFinishing()) {
				new ReLoginDialog(activity).show();
			}
		} else if (resultCode == CODE_TOKEN_CONFLICT) {
			activity.startActivity(new Intent(activity, ConflitActivity.class));
		} else {
			onFailure(response);
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		networkFailure();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONObject errorResponse) {
		networkFailure();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			JSONArray errorResponse) {
		networkFailure();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString,
			Throwable throwable) {
		networkFailure();
	}

	private void networkFailure() {
		if (!activity.isFinishing()) {
			T.showShort(activity, "网络连接失败");
		}
		onFailure();
	}
}
