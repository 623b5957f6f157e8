/*
 * Displays the result of a completed payment: the payee name and amount, taken from the launching
 * intent's "userName" and "account" extras. Both the back control and the complete row simply
 * close the screen.
 */
package com.welranex.changyou.money;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyousports.R;

//付款成功
public class PaySuccessActivity extends BaseActivity {
	private String mUserName;
	private String mAmount;

	private TextView mNameText;
	private TextView mAccountText;
	private RelativeLayout mCompleteLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_pay_success);
		setTitle("交易详情");

		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mNameText = (TextView) findViewById(R.id.tv_success_user_name);
		mAccountText = (TextView) findViewById(R.id.tv_success_account);
		mUserName = getIntent().getStringExtra("userName");
		// Read under the key "account", which is the key PayMoneyActivity uses when it starts this
		// screen.
		mAmount = getIntent().getStringExtra("account");
		mNameText.setText(mUserName);
		mAccountText.setText(mAmount);
		mCompleteLayout = (RelativeLayout) findViewById(R.id.rl_success_complete);
		mCompleteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PayMoneyActivity has already finished itself, so closing here returns to
				// whatever screen launched the payment.
				PaySuccessActivity.this.finish();
			}
		});
	}

}
