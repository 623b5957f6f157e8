/*
 * Registration screen: the user enters a phone number, SMS code, password and nickname, picks a
 * sex, and the form is posted to the register interface. Requesting a code starts the 60-second
 * TimeCount, which disables the code button and counts down on it; a failed code request cancels
 * the countdown and re-enables the button at once. A successful registration shows a toast and
 * closes the screen two seconds later through mHandler. onDestroy cancels the timer so it stops
 * updating the button once the screen is gone.
 */
package com.welranex.changyou.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.utils.IllegalTextUtil;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import org.json.JSONObject;

/**
 * 用户注册界面
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used only to delay finish() after a successful registration.
     */
    private Handler mHandler;
    private EditText mPhoneEdit;//用户手机号
    private EditText mValidateCodeEdit;//验证码
    private EditText mPasswordEdit;//密码
    private EditText mAliasEdit;//昵称
    private Button mCodeButton;//获取验证码
    private TimeCount mTime;//获取验证码倒计时
    private Button mRegisterButton;//用户注册
    private TextView mProtocolText;//用户协议

    private RelativeLayout mManLayout;//男布局
    private ImageView mManImg;//男图片
    private RelativeLayout mWomanLayout;//女布局
    private ImageView mWomanImg;//女图片
    /**
     * Sex sent as mobileCode: 1 for the man choice and 0 for the woman choice. It starts at 1
     * until one of the sex layouts is tapped.
     */
    private int mDefaultSex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_register);
        setLeftResouse(R.drawable.back_selector);
        setBackGround(R.color.white);
        setTitleColor(getResources().getColor(R.color.title_text));
        setTitle("注册");
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                finish();
            }
        });
        // 60000 ms in total with a tick every 1000 ms; TimeCount writes the remaining whole
        // seconds on the code button.
        mTime = new TimeCount(60000, 1000);
        mHandler = new Handler();
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        mPhoneEdit = (EditText) findViewById(R.id.et_register_phone);
        mValidateCodeEdit = (EditText) findViewById(R.id.et_register_code);
        mPasswordEdit = (EditText) findViewById(R.id.et_register_password);
        mAliasEdit = (EditText) findViewById(R.id.et_register_title_alias);
        mCodeButton = (Button) findViewById(R.id.btn_register_code);
        mCodeButton.setOnClickListener(this);
        mRegisterButton = (Button) findViewById(R.id.btn_register);
        mRegisterButton.setOnClickListener(this);
        mProtocolText = (TextView) findViewById(R.id.tv_protocol);
        mProtocolText.setOnClickListener(this);

        /**男*/
        mManLayout = (RelativeLayout) findViewById(R.id.rl_man);
        mManImg = (ImageView) findViewById(R.id.img_sex_man);
        mManLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both icons are switched together, so the checked icon always follows the last
                // choice stored in mDefaultSex.
                mManImg.setBackgroundResource(R.drawable.sex_checked);
                mWomanImg.setBackgroundResource(R.drawable.sex_unchecked);
                mDefaultSex = 1;
            }
        });
        /**女*/
        mWomanLayout = (RelativeLayout) findViewById(R.id.rl_woman);
        mWomanImg = (ImageView) findViewById(R.id.img_sex_woman);
        mWomanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mManImg.setBackgroundResource(R.drawable.sex_unchecked);
                mWomanImg.setBackgroundResource(R.drawable.sex_checked);
                mDefaultSex = 0;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /**获取验证码*/
            case R.id.btn_register_code:
                String phone = mPhoneEdit.getText().toString().trim();//手机号
                if ("".equals(phone)) {
                    T.showShort(RegisterActivity.this, "请输入手机号");
                } else {
                    // The countdown starts before the request is sent; the failure callback in
                    // httpRegisterCode is what stops it early.
                    mTime.start();
                    httpRegisterCode(HttpUrlUtil.INFACED_ID_VALIDATE_CODE, phone);
                }
                break;
            /**用户注册*/
            case R.id.btn_register:
                String reg_phone = mPhoneEdit.getText().toString().trim();//手机号
                String reg_validateCode = mValidateCodeEdit.getText().toString().trim();//验证码
                String reg_password = mPasswordEdit.getText().toString().trim();//密码
                String reg_title = mAliasEdit.getText().toString().trim();//昵称
                // The nickname is passed through IllegalTextUtil.getText and written back into the
                // field. The user then sees the text that will be sent, and the empty check below
                // applies to the filtered value.
                reg_title = IllegalTextUtil.getText(reg_title);
                mAliasEdit.setText(reg_title);
                // Checks run in field order and stop at the first empty field, each with its own
                // toast. The password is not compared with any second entry here.
                if ("".equals(reg_phone)) {
                    T.showShort(RegisterActivity.this, "必须输入手机号");
                } else if ("".equals(reg_validateCode)) {
                    T.showShort(RegisterActivity.this, "必须输入验证码");
                } else if ("".equals(reg_password)) {
                    T.showShort(RegisterActivity.this, "必须输入密码");
                } else if ("".equals(reg_title)) {
                    T.showShort(RegisterActivity.this, "必须自定义一个昵称");
                } else {
                    httpRegister(reg_phone, reg_validateCode, reg_password, reg_title, mDefaultSex);
                }
                break;
            /**用户协议*/
            case R.id.tv_protocol:
                startActivity(new Intent(RegisterActivity.this, ProtocalActivity.class));
                break;
        }
    }

    /**
     * 获取注册验证码
     *
     * @param code        接口编号
     * @param mobilNumber
     */
    private void httpRegisterCode(String code, final String mobilNumber) {
        // Posts the phone as mobileNumber. A success reply needs no action because the running
        // countdown already governs the button.
        String url = HttpUrlUtil.getUrl(code);
        RequestParams params = new RequestParams();
        params.put("mobileNumber", mobilNumber);
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure() {
                // After the base handler's failure handling, the countdown is cancelled and the
                // button is made usable again, so the user can retry without waiting out the 60
                // seconds.
                super.onFailure();
                mTime.cancel();
                mCodeButton.setEnabled(true);
                mCodeButton.setText("重新获取");
            }
        });
    }

    /**
     * 用户注册
     *
     * @param phone
     * @param validateCode
     * @param password
     * @param nickname
     * @param mobileCode    性别（1男，0女）
     */
    private void httpRegister(String phone, String validateCode, String password, String nickname, int mobileCode) {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_REGISTER);
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("validateCode", validateCode);
        // The password is posted as its MD5 string. userType is always 0 from this screen.
        params.put("userPswd", MD5Util.getMD5String(password));
        params.put("nickName", nickname);
        params.put("userType", 0);
        params.put("mobileCode", mobileCode);
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject response) {
                T.showShort(RegisterActivity.this, "注册成功，即将自动跳转到登录");
                // The two-second delay keeps the success toast on screen before the activity
                // closes and control returns to whatever started it.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // 离开界面后不再倒计时
        mTime.cancel();
        super.onDestroy();
    }

    /**
     * 获取验证码倒计时
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {

            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At the end the button shows the retry label and is enabled again, the same state the
            // failure path of httpRegisterCode sets.
            mCodeButton.setText("重新获取");
            mCodeButton.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Disabling the button on every tick keeps it unusable for the whole countdown. Whole
            // seconds come from integer division; for example, 45300 ms left shows "45秒".
            mCodeButton.setEnabled(false);
            mCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
