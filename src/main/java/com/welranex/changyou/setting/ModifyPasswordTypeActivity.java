/*
 * Changes either the payment password or the login password, chosen by the modify_type extra.
 * onCreate sets the title and, for the payment type, numeric password input on both new-password
 * fields. The submit tap runs its checks in order and only then calls httpModifyPassword. That
 * method picks the interface id from the same type, hashes both passwords and posts them with the
 * token, finishing on success.
 */
package com.welranex.changyou.setting;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONObject;

/**
 * 修改支付密码（modify_type 1，017）或登录密码（modify_type 2，004）。
 * Both check the current login password; only MD5 digests are sent.
 */
public class ModifyPasswordTypeActivity extends BaseActivity {

    private int mModifyType;
    private EditText mOldPasswordEdit;
    private EditText mNewPasswordEdit;
    private EditText mNewPasswordAgainEdit;
    private TextView mSubmitText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_modify_password_type);

        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });

        mOldPasswordEdit = (EditText) findViewById(R.id.et_old_password);
        mNewPasswordEdit = (EditText) findViewById(R.id.et_new_password);
        mNewPasswordAgainEdit = (EditText) findViewById(R.id.et_new_password_again);
        mSubmitText = (TextView) findViewById(R.id.tv_modify_password_submit);

        // A missing extra falls back to the login type, so only callers passing the pay constant
        // get the payment flow.
        mModifyType = getIntent().getIntExtra("modify_type", ModifyPasswordActivity.MODIFY_TYPE_LOGIN);
        if (mModifyType == ModifyPasswordActivity.MODIFY_TYPE_PAY) {
            setTitle("修改支付密码");
            // The pay password dialog takes exactly six digits.
            int numberPassword = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            // Numeric password input sets the keyboard and masking; the six-digit rule itself is
            // checked on submit.
            mNewPasswordEdit.setInputType(numberPassword);
            mNewPasswordAgainEdit.setInputType(numberPassword);
            mNewPasswordEdit.setHint("新支付密码（6位数字）");
            mNewPasswordAgainEdit.setHint("再次输入新支付密码");
        } else {
            setTitle("修改登录密码");
        }

        mSubmitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three values are trimmed, so surrounding spaces are neither checked nor
                // hashed.
                String oldPwd = mOldPasswordEdit.getText().toString().trim();
                String newPwd = mNewPasswordEdit.getText().toString().trim();
                String newPwdAgain = mNewPasswordAgainEdit.getText().toString().trim();
                // Checks run top to bottom and only the first failing one is reported: blanks,
                // then mismatch, then the payment-only format.
                if ("".equals(oldPwd)) {
                    T.showShort(ModifyPasswordTypeActivity.this, "请输入当前登录密码");
                } else if ("".equals(newPwd)) {
                    T.showShort(ModifyPasswordTypeActivity.this, "请输入新密码");
                } else if ("".equals(newPwdAgain)) {
                    T.showShort(ModifyPasswordTypeActivity.this, "请再次输入新密码");
                } else if (!newPwd.equals(newPwdAgain)) {
                    T.showShort(ModifyPasswordTypeActivity.this, "两次输入的新密码不一致");
                } else if (mModifyType == ModifyPasswordActivity.MODIFY_TYPE_PAY && !newPwd.matches("\\d{6}")) {
                    T.showShort(ModifyPasswordTypeActivity.this, "支付密码必须是6位数字");
                } else {
                    hideKeyBoard();
                    httpModifyPassword(oldPwd, newPwd);
                }
            }
        });
    }

    private void httpModifyPassword(String oldPwd, String newPwd) {
        // Disabled until onFinish so repeated taps cannot post the change twice.
        mSubmitText.setEnabled(false);
        String itfaceId = mModifyType == ModifyPasswordActivity.MODIFY_TYPE_PAY
                ? HttpUrlUtil.INFACED_ID_MODIFY_PAY_PASSWORD : HttpUrlUtil.INFACED_ID_MODIFT_PASSWORD;
        RequestParams params = new RequestParams();
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        // Each password is sent as the 32-character lowercase MD5 hex that MD5Util produces.
        params.put("oldPwd", MD5Util.getMD5String(oldPwd));
        params.put("newPwd", MD5Util.getMD5String(newPwd));
        HttpUtil.post(HttpUrlUtil.getUrl(itfaceId), params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                T.showShort(ModifyPasswordTypeActivity.this, "修改成功");
                // Finishing returns to the caller without passing back a result.
                finish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                mSubmitText.setEnabled(true);
            }
        });
    }
}
