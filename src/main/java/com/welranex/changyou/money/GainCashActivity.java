/*
 * Withdraws cash in two server calls: tapping the submit text first posts the saved token to the
 * balance-query endpoint, and only when the account is not frozen and the balance covers the typed
 * amount does it post that amount to the withdrawal endpoint. The submit view is disabled while
 * this chain runs, and results reach the user as short toasts.
 */
package com.welranex.changyou.money;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.PriceTextWatcher;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONException;
import org.json.JSONObject;

//提现
public class GainCashActivity extends BaseActivity {

	private EditText mGainCashEdit;
	private TextView mGainCashText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_gain_cash);

		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitle("提现");
		mGainCashEdit = (EditText) findViewById(R.id.et_gain_cash_count);
		mGainCashEdit.addTextChangedListener(new PriceTextWatcher(
				mGainCashEdit));
		mGainCashText = (TextView) findViewById(R.id.tv_gain_cash);
		mGainCashText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				// Trimmed, so input that is only whitespace counts as empty and sends nothing.
				String gainCount = mGainCashEdit.getText().toString().trim();
				if ("".equals(gainCount)) {
					T.showShort(GainCashActivity.this, "请输入提现金额");
				} else {
					// Disabled before querying so repeated taps cannot start parallel withdrawals.
					mGainCashText.setEnabled(false);
					checkBalance(gainCount);
				}
			}
		});
	}

	/**
	 * Posts the amount with the stored session token; a success toast appears only when the
	 * response data is the string "true".
	 */
	private void httpGainCash(String itfaceId, String gainCount) {
		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("amount", gainCount);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);
				if ("true".equals(data)) {
					T.showShort(GainCashActivity.this, "提现申请成功");
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after success or failure alike, so the submit view is usable again.
				mGainCashText.setEnabled(true);
			}
		});
	}

	/**
	 * 检查账户状态和余额
	 */
	private void checkBalance(final String gainCount) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_QUERY_BALANCE);
		RequestParams params = new RequestParams();
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String data = JsonUtils.getData(response);
				if (data != null) {
					try {
						JSONObject dateJSonObject = new JSONObject(data);
						String state = JsonUtils
								.getData(dateJSonObject, "state");
						// State "2" gets the frozen-account toast and no withdrawal is sent.
						if ("2".equals(state)) {
							T.showShort(GainCashActivity.this, "资金状态出现异常，账号被冻结，请联系客服");
						} else {
							String balance = JsonUtils.getData(dateJSonObject,
									"balance");
							// Both strings are parsed as decimals and compared strictly, so equal
							// values proceed: balance "100" with amount "100" sends the
							// withdrawal, while amount "120" gets the insufficient-balance toast.
							if (Double.valueOf(balance) < Double
									.valueOf(gainCount)) {
								// No withdrawal request follows on this branch, so the branch
								// re-enables the view itself.
								mGainCashText.setEnabled(true);
								T.showShort(GainCashActivity.this,
										"余额不足，无法提现");
							} else {
								httpGainCash(HttpUrlUtil.INFACED_ID_GAIN_CASH, gainCount);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		});

	}
}
