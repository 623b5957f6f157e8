/*
 * Shows a pending payment to a payee and carries it out in steps. The payee name, amount,
 * description and serial data all come from the launching intent. Tapping the pay row queries the
 * account: a frozen account, or one without a payment password, ends with a toast. Otherwise a
 * password dialog opens, and the password typed into it triggers the pay request; when that
 * request succeeds, this screen is replaced with PaySuccessActivity. Both requests share one
 * lazily created loading dialog, which is shown before posting and then dismissed and dropped when
 * the request finishes.
 */
package com.welranex.changyou.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.ui.view.paypassword.PayPasswordDialog;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONException;
import org.json.JSONObject;

//付款
public class PayMoneyActivity extends BaseActivity {
	private String mUserName;
	private String mAmount;
	private String mDesc;
	/**
	 * Payload from the intent, passed unchanged as the "data" parameter of the pay request.
	 */
	private String mSerialData;

	private TextView mNameText;
	private TextView mDescText;
	private TextView mAccountText;
	private RelativeLayout mPayLayout;
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when this window takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentLayout(R.layout.activity_pay_money);
		setTitle("付款");
		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mNameText = (TextView) findViewById(R.id.tv_money_name);
		mDescText = (TextView) findViewById(R.id.tv_money_desc);
		mAccountText = (TextView) findViewById(R.id.tv_money_account);
		mUserName = getIntent().getStringExtra("userName");
		mAmount = getIntent().getStringExtra("amount");
		mDesc = getIntent().getStringExtra("desc");
		mSerialData = getIntent().getStringExtra("serialData");
		
		mNameText.setText(mUserName);
		mDescText.setText(mDesc);
		mAccountText.setText(mAmount);
		mPayLayout = (RelativeLayout) findViewById(R.id.rl_money_pay);
		mPayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				httpBalance();
			}
		});
	}

	/**
	 * A new dialog is built on each call; the password typed into it is handed to httpPayPassword
	 * together with the serial data and amount from the intent.
	 */
	private void showPayWindow() {
		PayPasswordDialog dialog = new PayPasswordDialog(this, R.style.mystyle,
				R.layout.pay_password_customdialog);
		PayPasswordDialog.InputDialogListener inputDialogListener = new PayPasswordDialog.InputDialogListener() {
			@Override
			public void onOK(String password) {
				httpPayPassword(mSerialData, mAmount, password);
			}
		};
		dialog.setListener(inputDialogListener);
		dialog.show();
	}

	// 付款请求服务器
	private void httpPayPassword(String data, String amount, String payPassword) {
		// Reuses the loading dialog if one exists; otherwise it creates one.
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this, "");
		}
		mLoadingDialog.show();

		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_PAY_TO_COACH);
		RequestParams params = new RequestParams();
		params.put("data", data);
		params.put("amount", amount);
		// Only the MD5 hex of the password is sent, not the typed text itself.
		params.put("payPassword", MD5Util.getMD5String(payPassword));
		params.put("token", PrefUtils.getPrefString(this, "token", ""));

		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				// The response body is not read here; reaching onSuccess is enough to open the
				// result screen. The amount is passed under the key "account", which is the key
				// PaySuccessActivity reads back.
				Intent intent = new Intent(PayMoneyActivity.this, PaySuccessActivity.class);
				intent.putExtra("account", mAmount);
				intent.putExtra("userName", mUserName);
				PayMoneyActivity.this.startActivity(intent);
				// Finishing here removes the pay screen, so leaving the success screen does not
				// return to it.
				PayMoneyActivity.this.finish();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
					// Cleared so that the next request builds a new dialog instead of reusing a
					// dismissed one.
					mLoadingDialog = null;
				}
			}
		});
	}

	/**
	 * 查询账户状态和是否已设置支付密码
	 */
	private void httpBalance() {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this, "");
		}
		mLoadingDialog.show();

		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_QUERY_BALANCE);
		RequestParams params = new RequestParams();
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);
				if (data != null) {
					try {
						JSONObject dateJSonObject = new JSONObject(data);
						String state = JsonUtils
								.getData(dateJSonObject, "state");
						// State "2" shows the frozen-account toast, and no password dialog opens.
						if ("2".equals(state)) {
							T.showShort(PayMoneyActivity.this, "资金状态出现异常，账号被冻结，请联系客服");
						} else {
							String payPassword = JsonUtils.getData(
									dateJSonObject, "payPassword");
							// A payPassword value of "0" shows the no-password toast; any other
							// value opens the password dialog.
							if ("0".equals(payPassword)) {
								T.showShort(PayMoneyActivity.this, "未设置支付密码");
							} else {
								showPayWindow();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
			}
		});
	}
}
