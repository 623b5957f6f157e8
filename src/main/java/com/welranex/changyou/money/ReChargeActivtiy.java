/*
 * Lets the user enter a recharge amount, pick a payment method from PayPopupWindow and submit. The
 * click handler checks the amount and then opens a new popup. The item picked there closes the
 * popup and calls httpRecharge with the amount read at tap time and the item index as payType. On
 * success the activity shows a toast and finishes.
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
import com.welranex.changyou.ui.view.PayPopupWindow;
import com.welranex.changyou.ui.view.PriceTextWatcher;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONObject;

/**
 * 充值：the server records an unpaid recharge; the payment provider's call to
 * CALLBACK_ALIPAY_URL pays it.
 */
public class ReChargeActivtiy extends BaseActivity {

    private EditText mAmountEdit;
    private TextView mRechargeText;
    private PayPopupWindow mPayPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_recharge);

        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });
        setTitle("充值");

        mAmountEdit = (EditText) findViewById(R.id.et_recharge_amount);
        mAmountEdit.addTextChangedListener(new PriceTextWatcher(mAmountEdit));
        mRechargeText = (TextView) findViewById(R.id.tv_recharge);
        mRechargeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                // Read once and captured as final, so edits made while the popup is open do not
                // change what is sent.
                final String amount = mAmountEdit.getText().toString().trim();
                if ("".equals(amount) || Double.parseDouble(amount) <= 0) {
                    T.showShort(ReChargeActivtiy.this, "请输入充值金额");
                    return;
                }
                // A new popup is made on every tap, and the field holds only the latest one, which
                // the item listener dismisses.
                mPayPopupWindow = new PayPopupWindow(ReChargeActivtiy.this);
                mPayPopupWindow.setOnPayItemClickListener(new PayPopupWindow.onPayItemClickListener() {
                    @Override
                    public void onTitleItemClick(int index) {
                        mPayPopupWindow.dismiss();
                        httpRecharge(amount, index);
                    }
                });
                mPayPopupWindow.show();
            }
        });
    }

    /**
     * 008
     *
     * @param payType PayPopupWindow.PAY_ITME_ZHIFUBAO_CHECK (1) or PAY_ITEM_WANGYIN_CHECK (2)
     */
    private void httpRecharge(String amount, int payType) {
        // Disabled until onFinish so a second submit cannot start while one request is running.
        mRechargeText.setEnabled(false);
        RequestParams params = new RequestParams();
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        params.put("amount", amount);
        // The index the popup reported is sent unchanged, so the popup's item order and the
        // server's payType values must agree.
        params.put("payType", payType);
        params.put("notifyUrl", HttpUrlUtil.CALLBACK_ALIPAY_URL);
        HttpUtil.post(HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_RECHARGE), params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                // Success here only means the request was accepted; no balance is refreshed on
                // this page.
                T.showShort(ReChargeActivtiy.this, "充值申请已提交");
                finish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mRechargeText.setEnabled(true);
            }
        });
    }
}
