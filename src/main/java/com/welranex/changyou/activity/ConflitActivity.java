/*
 * Dialog-style screen offering to log in again or dismiss: re-login starts LoginActivity in a
 * fresh task and closes this screen, while cancel only closes this screen.
 */
package com.welranex.changyou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.welranex.changyou.utils.L;
import com.welranex.changyou.welcome.LoginActivity;
import com.welranex.changyousports.R;

/**
 * 设备登陆的提示页
 */
public class ConflitActivity extends Activity {

	private TextView cancelTv;
	private TextView reLoginTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_relogin);
		L.d("ConflitActivity.oncreate");
		reLoginTv = (TextView) findViewById(R.id.tv_dialog_relogin);
		reLoginTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent reLoginIntent = new Intent(ConflitActivity.this,LoginActivity.class);
				// With NEW_TASK, CLEAR_TASK clears the existing task when the login screen starts.
				reLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(reLoginIntent);
				finish();
			}
		});
		cancelTv = (TextView) findViewById(R.id.tv_dialog_relogin_cancel);
		cancelTv.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// Cancel leaves the rest of the task untouched and returns to whatever screen lies
				// underneath.
				finish();
			}
		});
	}
}
