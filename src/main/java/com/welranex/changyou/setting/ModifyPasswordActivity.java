/*
 * Password menu with two rows, one for the payment password and one for the login password. Both
 * rows open ModifyPasswordTypeActivity and pass a "modify_type" extra, MODIFY_TYPE_PAY (1) or
 * MODIFY_TYPE_LOGIN (2), which tells that screen which password to change. The activity itself is
 * the click listener for both rows.
 */
package com.welranex.changyou.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyousports.R;

/**
 * 密码管理
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    //支付密码
    public static final int MODIFY_TYPE_PAY = 1;
    //登陆密码
    public static final int MODIFY_TYPE_LOGIN = 2;

    private RelativeLayout mModifyPayPasswordLayout;
    private RelativeLayout mModifyLoginPasswordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_modify_password);

        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle("密码管理");

        mModifyPayPasswordLayout = (RelativeLayout)findViewById(R.id.rl_modify_pay_password);
        mModifyPayPasswordLayout.setOnClickListener(this);
        mModifyLoginPasswordLayout = (RelativeLayout)findViewById(R.id.rl_modify_login_password);
        mModifyLoginPasswordLayout.setOnClickListener(this);

    }

    /**
     * Dispatches on the clicked view's id; any other view falls through and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //支付密码
            case R.id.rl_modify_pay_password:
            {
                Intent intent = new Intent(this, ModifyPasswordTypeActivity.class);
                // The receiving screen must read "modify_type" as an int, using the same
                // constants.
                intent.putExtra("modify_type", MODIFY_TYPE_PAY);
                startActivity(intent);
                break;
            }

            //登陆密码
            case R.id.rl_modify_login_password:
            {
                Intent intent = new Intent(this, ModifyPasswordTypeActivity.class);
                intent.putExtra("modify_type", MODIFY_TYPE_LOGIN);
                startActivity(intent);
                break;
            }
        }
    }
}
