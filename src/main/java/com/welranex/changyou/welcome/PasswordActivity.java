/*
 * Final step of password recovery: it takes the phone number and SMS code handed over in the
 * launching Intent, shows the phone, and checks that the two typed passwords are non-empty and
 * identical before posting them. The new password is sent as an MD5 string through HttpUtil with
 * the retrieve-password interface id. On a successful JSON reply the user is told to log in again,
 * LoginActivity is started and this screen closes.
 */
package com.welranex.changyou.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONObject;

/**
 * 设置新密码界面
 */
public class PasswordActivity extends BaseActivity {

    private String mPhone = null;//手机号
    private String mCode = null;//验证码
    private TextView mPhoneText;//显示手机号
    private EditText mPasswordFirstEdit;//第一次输入密码
    private EditText mPasswordSecondEdit;//第二次输入密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These extra keys must match the ones ValidateCodeActivity.submitOnClick puts; a missing
        // extra leaves the field null.
        mPhone = getIntent().getStringExtra("phone");
        mCode = getIntent().getStringExtra("validate_code");
        setContentLayout(R.layout.activity_password);
        setLeftResouse(R.drawable.back_selector);
        setBackGround(R.color.white);
        setTitleColor(getResources().getColor(R.color.title_text));
        setTitle("设置密码");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });
        mPhoneText = (TextView) findViewById(R.id.tv_password_phone);
        mPhoneText.setText(mPhone);
        mPasswordFirstEdit = (EditText) findViewById(R.id.et_password_first);
        mPasswordSecondEdit = (EditText) findViewById(R.id.et_password_second);
    }

    /**
     * 设置确认按钮的点击事件
     *
     * @param view
     */
    public void completeOnClick(View view) {
        // Public with a single View parameter, the signature an android:onClick layout attribute
        // needs. Both entries are trimmed, so " abc" and "abc" count as the same password. The
        // checks run in order (first empty, second empty, mismatch), and only the first failing
        // one shows a toast.
        String password_first = mPasswordFirstEdit.getText().toString().trim();//第一次输入的密码
        String password_second = mPasswordSecondEdit.getText().toString().trim();//第二次输入的密码
        if ("".equals(password_first)) {
            T.showShort(PasswordActivity.this, "请输入密码");
        } else if ("".equals(password_second)) {
            T.showShort(PasswordActivity.this, "请确认密码");
        } else if (!password_first.equals(password_second)) {
            T.showShort(PasswordActivity.this, "两次密码不一致");
        } else {
            // Only the first entry is forwarded because at this point both entries are equal.
            httpModifyPassword(HttpUrlUtil.INFACED_ID_RETRIEVE_PASSWORD, mPhone, mCode, password_first);
        }
    }

    /**
     * 修改密码
     *
     * @param itfaceId
     * @param phone
     * @param code
     * @param newPassword
     */
    private void httpModifyPassword(String itfaceId, String phone, String code, String newPassword) {
        String url = HttpUrlUtil.getUrl(itfaceId);
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("validateCode", code);
        // The typed password never goes into the request; only its MD5 string from MD5Util is
        // posted under newPwd.
        params.put("newPwd", MD5Util.getMD5String(newPassword));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                T.showShort(PasswordActivity.this, "密码重置成功，请重新登录");
                startActivity(new Intent(PasswordActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
