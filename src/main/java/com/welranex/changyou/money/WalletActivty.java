/*
 * A menu page with three rows for balance, bank cards and consumption records. The activity itself
 * is the click listener for all three, and onClick opens the matching activity by view id.
 */
package com.welranex.changyou.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyousports.R;

/**
 * 钱包：余额、银行卡、消费记录
 */
public class WalletActivty extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mBalanceLayout;
    private RelativeLayout mBankCardLayout;
    private RelativeLayout mConsumeRecordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_wallet);

        // The header's left area only finishes; no keyboard is hidden because this page has no
        // input field.
        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitle("钱包");

        mBalanceLayout = (RelativeLayout) findViewById(R.id.rl_wallet_balance);
        mBalanceLayout.setOnClickListener(this);
        mBankCardLayout = (RelativeLayout) findViewById(R.id.rl_wallet_bank_card);
        mBankCardLayout.setOnClickListener(this);
        mConsumeRecordLayout = (RelativeLayout) findViewById(R.id.rl_wallet_consume_record);
        mConsumeRecordLayout.setOnClickListener(this);
    }

    /**
     * Dispatches on the clicked view's id. An id outside the three cases does nothing, so a new
     * row needs both a listener in onCreate and a case here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_wallet_balance:
                startActivity(new Intent(this, BalanceActivity.class));
                break;
            case R.id.rl_wallet_bank_card:
                startActivity(new Intent(this, BankCardActivity.class));
                break;
            case R.id.rl_wallet_consume_record:
                startActivity(new Intent(this, ConsumeRecordActivity.class));
                break;
        }
    }
}
