/*
 * Screen that sends a friend request for a phone number or member code the user types in. The
 * title bar's right button, labelled 添加, reads the trimmed input and posts it only when it is not
 * empty. The request carries the stored login token, and a toast confirms success. The left title
 * button just finishes the activity.
 */
package com.welranex.changyou.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONObject;

/**
 * 添加好友界面，可以根据手机号或会员号来添加
 */
public class AddFriendActitity extends BaseActivity {
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_add_friend);
		setTitle("添加好友");
		getLeftLayout().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showRightView("添加");
		// The right layout comes from BaseActivity's title bar, so a tap anywhere in it, not only
		// on the text, sends the request.
		getRightLayout().setOnClickListener(rightLayoutListener);

		editText = (EditText) findViewById(R.id.edit_add);
	}

	/**
	 * 发送好友申请
	 * 
	 * @param friendUserCode 手机号或会员号
	 */
	private void httpAddFriend(String friendUserCode) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_ADD_FRIEND);
		RequestParams params = new RequestParams();
		params.put("friendUserCode", friendUserCode);
		// A missing token is sent as an empty string rather than left out.
		params.put("token", PrefUtils.getPrefString(AddFriendActitity.this,
				"token", ""));
		// Only the success case is handled here; any other outcome is left to JsonHandler.
		HttpUtil.post(url, params, new JsonHandler(AddFriendActitity.this) {
			@Override
			public void onSuccess(JSONObject response) {
				T.showShort(AddFriendActitity.this, "发送好友申请成功");
			}
		});
	}

	OnClickListener rightLayoutListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Because the input is trimmed, input of only spaces counts as empty and gets the
			// prompt instead of being sent.
			String code = editText.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				T.showShort(AddFriendActitity.this, "请输入手机号或者会员号");
			} else {
				httpAddFriend(code);
			}
		}
	};
}
