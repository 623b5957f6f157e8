/*
 * Shows an item's thumbnail, title and price from the launching intent, lets the user choose a
 * delivery address, and confirms the order on the server. When the intent's address flag is true,
 * the first entry of an address list stored as JSON in preferences fills the address views;
 * otherwise only the add-address row shows. Choosing or creating an address happens in
 * AddressActivtiy or BuildAddressActivtiy, and their result extras replace the shown address and
 * addressId. Confirming posts killId and addressId, then opens MyOrderDescActivity and closes this
 * screen.
 */
package com.welranex.changyou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.entity.AddressEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.List;

import org.json.JSONObject;

/**
 * 确认订单+地址管理
 */
public class ConfirmOrderActivitiy extends BaseActivity implements OnClickListener {

	private ImageView mThumbnailImg;
	private TextView mTitleTv;
	private TextView mMoneyTv;
	private LinearLayout mAddressLayout;
	private LinearLayout mAddLayout;
	private TextView mUserNameTv;
	private TextView mUserPhoneTv;
	private TextView mUserAddressTv;
	private Button mConfirmButton;
	/**
	 * Request codes for the create-address and choose-address screens; both results are handled
	 * the same way.
	 */
	public static final int RESULT_BUILD_ADDRESS_ACTIVITY = 1;
	public static final int RESULT_ADDRESS_ACTIVITY = 2;
	private String userName;
	private String mobileNumber;
	private String addressDesc;
	/**
	 * Sent with the order; set from the stored list or an address result, and confirm is refused
	 * while it is null.
	 */
	private String addressId;
	
	private String thumbnail = null;
	private String money = null;
	private String title = null;
	private String address = null;
	private String killId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_confirm_order);
		setTitle("确认订单");
		getLeftLayout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	private void initView() {
		// Item data arrives as string extras; killId identifies the order and is passed on to
		// every screen opened from here.
		killId = getIntent().getStringExtra("killId");
		thumbnail = getIntent().getStringExtra("thumbnail");
		money = getIntent().getStringExtra("money");
		title = getIntent().getStringExtra("title");
		mThumbnailImg = (ImageView) findViewById(R.id.img_confirm_order);
		// The thumbnail extra is a path appended to the image URL prefix.
		ImageLoader.getInstance().displayImage(HttpUrlUtil.URL_IMG_PRE+thumbnail, mThumbnailImg, ImageLoaderDisplayOptions.getOptions());
		mTitleTv = (TextView) findViewById(R.id.tv_confirm_order_name);
		mTitleTv.setText(title);
		mMoneyTv = (TextView) findViewById(R.id.tv_confirm_money);
		mMoneyTv.setText(money);
		mAddressLayout = (LinearLayout) findViewById(R.id.ll_confirm_address);
		mAddLayout = (LinearLayout) findViewById(R.id.ll_confirm_add_address);
		mUserNameTv = (TextView) findViewById(R.id.tv_confirm_user_name);
		mUserPhoneTv = (TextView) findViewById(R.id.tv_confirm_user_phone);
		mUserAddressTv = (TextView) findViewById(R.id.tv_confirm_user_address);
		if(getIntent().getBooleanExtra("address", false)){
			mAddLayout.setVisibility(View.GONE);
			address = PrefUtils.getPrefString(ConfirmOrderActivitiy.this, "user_address", "");
			Gson gson = new Gson();
			// A missing or empty stored list leaves the address views blank and addressId null.
			List<AddressEntity> list = gson.fromJson(address, new TypeToken<List<AddressEntity>>(){}.getType());
			if(list != null && list.size() > 0){
				AddressEntity entity = list.get(0);
				addressId = entity.getAddressId();
				mUserNameTv.setText("收货人："+entity.getUserName());
				mUserPhoneTv.setText(entity.getMobileNumber());
				mUserAddressTv.setText("收获地址："+entity.getAddressDesc());
			}
		}else{
			mAddressLayout.setVisibility(View.GONE);
		}
		mAddressLayout.setOnClickListener(this);
		mAddLayout.setOnClickListener(this);
		mConfirmButton = (Button) findViewById(R.id.btn_confirm_order);
		mConfirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_confirm_address:
			Intent intent = new Intent(ConfirmOrderActivitiy.this, AddressActivtiy.class);
			intent.putExtra("killId", killId);
			startActivityForResult(intent, RESULT_ADDRESS_ACTIVITY);
			break;
		case R.id.ll_confirm_add_address:
			Intent buildIntent = new Intent(ConfirmOrderActivitiy.this,BuildAddressActivtiy.class);
			buildIntent.putExtra("killId", killId);
			startActivityForResult(buildIntent,RESULT_BUILD_ADDRESS_ACTIVITY);
			break;
		case R.id.btn_confirm_order:
			// Both ids must be present; otherwise a toast asks for complete delivery details and
			// nothing is sent.
			if(killId != null && addressId != null){
				httpConfirmOrder(killId, addressId);
			}else{
				T.showShort(ConfirmOrderActivitiy.this, "收获信息不全");
			}
			break;
		}
	}

	/**
	 * 确认回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result with data replaces the shown address and addressId and swaps the add row
		// for the address row.
		if(resultCode == Activity.RESULT_OK){
			if(data != null){
				userName = data.getStringExtra("userName");
				mobileNumber = data.getStringExtra("mobileNumber");
				addressDesc = data.getStringExtra("addressDesc");
				addressId = data.getStringExtra("addressId");
				mUserNameTv.setText("收货人："+userName);
				mUserPhoneTv.setText(mobileNumber); 
				mUserAddressTv.setText("收获地址："+addressDesc);
				mAddLayout.setVisibility(View.GONE);
				mAddressLayout.setVisibility(View.VISIBLE);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * 确认订单
	 */
	private void httpConfirmOrder(String killId, String addressId) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_CONFIRM_ORDER);
		RequestParams params = new RequestParams();
		params.put("killId", killId);
		params.put("addressId", addressId);
		params.put("token", PrefUtils.getPrefString(ConfirmOrderActivitiy.this,"token", ""));
		HttpUtil.post(url, params, new JsonHandler(ConfirmOrderActivitiy.this) {
			@Override
			public void onSuccess(JSONObject response) {
				// The button text changes just before this screen finishes and the order detail
				// screen opens with the same killId.
				super.onSuccess(response);
				mConfirmButton.setText("订单已确认");
				T.showLong(ConfirmOrderActivitiy.this, "订单已经确认");
				Intent intent = new Intent(ConfirmOrderActivitiy.this, MyOrderDescActivity.class);
				intent.putExtra("killId", killId);
				startActivity(intent);
                finish();
			}
		});
	}

}
