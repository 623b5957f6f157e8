/*
 * Shows the account balance and opens the recharge and cash-withdrawal screens only after a fresh
 * balance query. onResume refreshes the balance silently each time the screen appears. A click
 * shows a loading dialog and reruns the same query with navigation enabled. mLoadingDialog is set
 * by a click and cleared in the request's onFinish; while it is set, further clicks are ignored.
 */
package com.welranex.changyou.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity implements View.OnClickListener {

    private TextView mBalanceText;
    private TextView mChargeText;
    private TextView mGainCashText;

    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activtiy_balance);

        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle("余额");
        mBalanceText = (TextView) findViewById(R.id.tv_balance_count);

        mChargeText = (TextView) findViewById(R.id.tv_balance_recharge);
        mChargeText.setOnClickListener(this);

        mGainCashText = (TextView) findViewById(R.id.tv_balance_gain);
        mGainCashText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // 上一次点击的请求还没有返回
        if (mLoadingDialog != null) {
            return;
        }
        switch (view.getId()) {
            case R.id.tv_balance_recharge:
                mLoadingDialog = new LoadingDialog(this, "正在加载");
                mLoadingDialog.show();
                httpBalance(HttpUrlUtil.INFACED_ID_QUERY_BALANCE, true, ReChargeActivtiy.class);
                break;
            case R.id.tv_balance_gain:
                mLoadingDialog = new LoadingDialog(this, "正在加载");
                mLoadingDialog.show();
                httpBalance(HttpUrlUtil.INFACED_ID_QUERY_BALANCE, true, GainCashActivity.class);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        httpBalance(HttpUrlUtil.INFACED_ID_QUERY_BALANCE, false, null);
        // A missing user_type defaults to 0, so the withdrawal entry is hidden unless the stored
        // type is non-zero; nothing here makes it visible again once hidden.
        int userType = PrefUtils.getPrefInt(this, "user_type", 0);
        if(userType == 0) {
            mGainCashText.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the stored token to the given interface and reads the reply's "data" field as a nested
     * JSON object. With isGotoActivity false, only the balance text is updated. With true, cls is
     * started after the balance is shown, provided a pay password exists.
     */
    private void httpBalance(String facedId, final boolean isGotoActivity, final Class cls) {
        String url = HttpUrlUtil.getUrl(facedId);
        RequestParams params = new RequestParams();
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject jObject) {
                super.onSuccess(jObject);
                // A missing "data" key leaves data null, so the reply is ignored and the previous
                // balance text stays in place.
                String data = JsonUtils.getData(jObject);
                if (data != null) {
                    JSONObject jData = null;
                    try {
                        jData = new JSONObject(data);
                        String state = JsonUtils.getData(jData, "state"); //账户状态（2为冻结）
                        // A frozen account (state "2") shows N/A and stops here, so neither target
                        // screen opens, even when the request came from a click.
                        if("2".equals(state)) {
                            mBalanceText.setText("N/A");
                            T.showShort(BalanceActivity.this, "资金状态出现异常，账号被冻结，请联系客服");
                        } else {
                            String balance = JsonUtils.getData(jData, "balance");
                            mBalanceText.setText(balance);
                            if(isGotoActivity) {
                                String payPassStatus = JsonUtils.getData(jData, "payPassword");
                                // Only the exact string "0" blocks navigation; any other value,
                                // including a missing key (null), starts cls.
                                if("0".equals(payPassStatus)) {
                                    T.showShort(BalanceActivity.this, "未设置支付密码");
                                } else {
                                    startActivity(new Intent(BalanceActivity.this, cls));
                                }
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
                // Nulling the dialog lets onClick accept clicks again; the null check is needed
                // because the request started from onResume shows no dialog of its own.
                if(mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            }
        });
    }

}
