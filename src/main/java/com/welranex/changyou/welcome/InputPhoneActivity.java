/*
 * First step of SMS password recovery. The trimmed phone number is posted to the
 * INFACED_ID_VALIDATE_CODE_PASSWORD interface. On a successful JSON reply, ValidateCodeActivity
 * opens with the number in the "phone" extra.
 */
package com.welranex.changyou.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyousports.R;

import org.json.JSONObject;

public class InputPhoneActivity extends BaseActivity {

	private EditText mPhoneEdit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activtiy_input_phone);
		setLeftResouse(R.drawable.back_selector);
		setBackGround(R.color.white);
		setTitleColor(getResources().getColor(R.color.title_text));
		setTitle("短信验证码取回密码");
		// Hides the soft keyboard before finishing so it does not stay open over the previous
		// screen.
		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				finish();
			}
		});
		mPhoneEdit = (EditText) findViewById(R.id.et_input_phone);
	}
	
	public void nextOnClick(View v) {
		final String phone = mPhoneEdit.getText().toString().trim();
		// A blank number after trimming only shows a toast, and no request is sent.
		if("".equals(phone)) {
			Toast.makeText(this, "请输入注册手机号", Toast.LENGTH_SHORT).show();
		} else {
			httpValidateCode(HttpUrlUtil.INFACED_ID_VALIDATE_CODE_PASSWORD,phone);
		}
	}
	
	private void httpValidateCode(String itfaceId,final String phone) {
		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		// Only success is overridden here, so any failure goes through JsonHandler's own handling.
		// This activity is not finished, so back returns to it from the next screen.
		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				Intent intent = new Intent(InputPhoneActivity.this, ValidateCodeActivity.class);
				intent.putExtra("phone", phone);
				startActivity(intent);
			}
		});
	}
}
