/*
 * Middle step of password recovery: it takes the phone number from the launching Intent, shows it,
 * and checks the typed SMS code before moving on. A code is accepted only if it is exactly six
 * characters after trimming. It is not checked with the server here; it is forwarded with the
 * phone to PasswordActivity, which sends both in its reset request.
 */
package com.welranex.changyou.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

/**
 * 输入验证码界面
 */
public class ValidateCodeActivity extends BaseActivity {

    //传递进来的号码
    private String mPhone = null;//手机号
    private TextView mPhoneTextView;//显示手机号
    //验证码输入框
    private EditText mValidateCodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhone = getIntent().getStringExtra("phone");
        setContentLayout(R.layout.activity_validate_code);
        setLeftResouse(R.drawable.back_selector);
        setBackGround(R.color.white);
        setTitleColor(getResources().getColor(R.color.title_text));
        setTitle("输入短信验证码");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });
        mPhoneTextView = (TextView) findViewById(R.id.tv_validate_phone);
        mPhoneTextView.setText(mPhone);
        mValidateCodeEdit = (EditText) findViewById(R.id.et_validate_code);
    }

    /**
     * 下一步
     *
     * @param view
     */
    public void submitOnClick(View view) {
        // Trimming comes first, so " 123456 " passes, while "12345" or "1234567" is rejected with
        // a toast.
        String code = mValidateCodeEdit.getText().toString().trim();//获取验证码
        int length = code.length();
        if ("".equals(code) || length != 6) {
            T.showShort(ValidateCodeActivity.this, "请输入正确的验证码");
        } else {
            Intent intent = new Intent(ValidateCodeActivity.this, PasswordActivity.class);
            intent.putExtra("phone", mPhone);//传给设置密码界面
            intent.putExtra("validate_code", code);//传给设置密码界面
            // This screen is not finished, so going back from PasswordActivity returns here.
            startActivity(intent);
        }
    }
}
