/*
 * Shows the user's profile from values cached in preferences and opens an editor for the row
 * tapped. The nickname, hobby, signature and head image rows start ModifyProfileActivity with a
 * matching "key" extra, and the identify row opens CoachIdentifyActivity. onResume reloads every
 * field from preferences each time the screen comes back, so edits saved by ModifyProfileActivity
 * show up. It then queries the server by phone number, and that reply updates only the
 * verification display and its cached type and state.
 */
package com.welranex.changyou.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.entity.UserEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.json.JSONObject;

/** 个人详情 **/
public class ProfileActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Must match the key values ModifyProfileActivity checks.
	 */
	public static final String NICK_NAME = "nick_name";
	public static final String HOBBY = "hobby";
	public static final String SIGN = "sign";
	public static final String HEAD_IMAGE = "head_image";
	private RelativeLayout mHeadImgLayout;
	private RelativeLayout mNickNameLayout;
	private RelativeLayout mHobbyLayout;
	private RelativeLayout mSignLayout;
	/**
	 * Identify row; enabled only while the user is unverified with state 0.
	 */
	private RelativeLayout mIdentifyLayout;
	private CircleImageView mUserheadImg;
	private TextView mUserCodeText;
	private TextView mUserNickNameText;
	private TextView mUserTypeText;
	private TextView mUserPhoneText;
	private TextView mUserHobbyText;
	private TextView mUserSignText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_profile);
		getLeftLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setTitle("个人详情");

		initView();
	}

	/**
	 * Five rows get this activity as click listener; the remaining views only display data.
	 */
	private void initView() {
		mIdentifyLayout = (RelativeLayout) findViewById(R.id.rl_coach_identify);
		mIdentifyLayout.setOnClickListener(this);
		mHeadImgLayout = (RelativeLayout) findViewById(R.id.rl_profile_icon);
		mHeadImgLayout.setOnClickListener(this);
		mNickNameLayout = (RelativeLayout) findViewById(R.id.rl_nick_name);
		mNickNameLayout.setOnClickListener(this);
		mHobbyLayout = (RelativeLayout) findViewById(R.id.rl_user_hobby);
		mHobbyLayout.setOnClickListener(this);
		mSignLayout = (RelativeLayout) findViewById(R.id.rl_user_sign);
		mSignLayout.setOnClickListener(this);
		// 头像
		mUserheadImg = (CircleImageView) findViewById(R.id.img_profile_user_icon);

		// 用户编号
		mUserCodeText = (TextView) findViewById(R.id.tv_profile_user_code);

		// 用户昵称
		mUserNickNameText = (TextView) findViewById(R.id.tv_profile_user_nick_name);

		// 用户类型
		mUserTypeText = (TextView) findViewById(R.id.tv_profile_user_type);

		// 用户手机号码
		mUserPhoneText = (TextView) findViewById(R.id.tv_profile_user_phone);

		// 用户兴趣
		mUserHobbyText = (TextView) findViewById(R.id.tv_profile_user_hobby);

		// 用户签名
		mUserSignText = (TextView) findViewById(R.id.tv_profile_user_sign);
	}

	@Override
	public void onClick(View v) {
		// Each edit row passes its key so ModifyProfileActivity shows the matching field.
		switch (v.getId()) {
		case R.id.rl_profile_icon:
			Intent headImgIntent = new Intent(this, ModifyProfileActivity.class);
			headImgIntent.putExtra("key", HEAD_IMAGE);
			startActivity(headImgIntent);
			break;
		case R.id.rl_nick_name:
			Intent nickIntent = new Intent(this, ModifyProfileActivity.class);
			nickIntent.putExtra("key", NICK_NAME);
			startActivity(nickIntent);
			break;
		case R.id.rl_coach_identify:
			startActivity(new Intent(this, CoachIdentifyActivity.class));
			break;
		case R.id.rl_user_hobby:
			Intent hobbyIntent = new Intent(this, ModifyProfileActivity.class);
			hobbyIntent.putExtra("key", HOBBY);
			startActivity(hobbyIntent);
			break;
		case R.id.rl_user_sign:
			Intent signIntent = new Intent(this, ModifyProfileActivity.class);
			signIntent.putExtra("key", SIGN);
			startActivity(signIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 头像
		String userIconImg = PrefUtils.getPrefString(this, "user_icon_url", "");
		// The stored icon path is relative and is prefixed with URL_IMG_PRE; with nothing stored
		// the URL is just the prefix.
		userIconImg = HttpUrlUtil.URL_IMG_PRE + userIconImg;
		ImageLoader.getInstance().displayImage(userIconImg, mUserheadImg, ImageLoaderDisplayOptions.getOptions());

		// 用户编号
		mUserCodeText.setText(PrefUtils.getPrefString(this, "user_code", ""));

		// 用户昵称
		mUserNickNameText.setText(PrefUtils.getPrefString(this, "user_nick_name", ""));

		// 用户类型
		int userType = PrefUtils.getPrefInt(this, "user_type", 0);
		int userState = PrefUtils.getPrefInt(this, "user_state", 0);
		if (userType == 0) {
			if (userState == 3) {
				mUserTypeText.setText("认证中");
				mIdentifyLayout.setEnabled(false);
			} else if (userState == 0) {
				mUserTypeText.setText("未认证");
				mIdentifyLayout.setEnabled(true);
			} 
		} else if (userType == 1) {
			mUserTypeText.setText("已认证");
			mIdentifyLayout.setEnabled(false);
		}

		// 用户手机号码
		mUserPhoneText.setText(PrefUtils.getPrefString(this, "user_phone", ""));

		// 用户兴趣
		mUserHobbyText.setText(PrefUtils.getPrefString(this, "user_hobby", ""));

		// 用户签名
		mUserSignText.setText(PrefUtils.getPrefString(this, "user_sign", ""));

		// The phone number is the query key, and the query runs on every resume.
		String userPhone = PrefUtils.getPrefString(this, "user_phone", "");
		httpUserProfile(userPhone);
	}

	/**
	 * 查询用户信息
	 */
	private void httpUserProfile(String queryKey) {
		String url = HttpUrlUtil.getUrl(HttpUrlUtil.INFACED_ID_USER_DESC);
		RequestParams params = new RequestParams();
		params.put("queryKey", queryKey);
		params.put("token", PrefUtils.getPrefString(this, "token", ""));
		HttpUtil.post(url, params, new JsonHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				String data = JsonUtils.getData(response);
				try {
					if (data != null) {
						Gson gson = new Gson();
						UserEntity userEntity = gson.fromJson(data, UserEntity.class);
						// The same type and state mapping is applied to the server values, which
						// are then cached so the next onResume shows them before the reply.
						int userType = userEntity.getUserType();
						int userState = userEntity.getState();
						if (userType == 0) {
							if (userState == 3) {
								mUserTypeText.setText("认证中");
								mIdentifyLayout.setEnabled(false);
							} else if (userState == 0) {
								mUserTypeText.setText("未认证");
								mIdentifyLayout.setEnabled(true);
							}
						} else if (userType == 1) {
							mUserTypeText.setText("已认证");
							mIdentifyLayout.setEnabled(false);
						}
						PrefUtils.setPrefInt(ProfileActivity.this, "user_type", userEntity.getUserType());
						PrefUtils.setPrefInt(ProfileActivity.this, "user_state", userEntity.getState());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Re-enables the title bar's right view after every request, whether it succeeded
				// or failed.
				getRightLayout().setEnabled(true);
			}
		});
	}
}
