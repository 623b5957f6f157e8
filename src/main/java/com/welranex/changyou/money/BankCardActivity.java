/*
 * Fetches the coach identification record once, when the screen is created, and writes the account
 * holder's real name and bank card number into two text views.
 */
package com.welranex.changyou.money;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardActivity extends BaseActivity {

    private TextView mBandCardText;
    private TextView mUserNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_bank_card);

        getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BankCardActivity.this.finish();
            }
        });
        setTitle("银行卡");

        mBandCardText = (TextView) findViewById(R.id.tv_bank_card);
        mUserNameText = (TextView) findViewById(R.id.tv_bank_user_name);

        httpCoachIdentifyRecord();
    }

    /**
     * Posts the stored token, then reads realName and bankCard from the nested JSON object carried
     * in the reply's "data" string; the string is parsed separately for each key.
     */
    private void httpCoachIdentifyRecord() {
        String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_COACH_IDENTIFY_RECORD);
        RequestParams params = new RequestParams();
        params.put("token", PrefUtils.getPrefString(this, "token", ""));
        HttpUtil.post(url, params, new JsonHandler(this) {
            @Override
            public void onSuccess(JSONObject jObject) {
                String data = JsonUtils.getData(jObject);
                String realName = null;
                String bankCard = null;
                try {
                    // A key absent from the record yields null, which is passed to setText as is.
                    // A "data" value that is not JSON object text throws JSONException here; it is
                    // printed, and both views keep their previous text.
                    realName = JsonUtils.getData(new JSONObject(data), "realName");
                    bankCard = JsonUtils.getData(new JSONObject(data), "bankCard");
                    mBandCardText.setText(bankCard);
                    mUserNameText.setText(realName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
