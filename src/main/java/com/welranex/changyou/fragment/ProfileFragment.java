/*
 * Shows the user's nickname and avatar from saved preferences, along with rows that open the
 * wallet, order and activity screens, while a settings icon in the title bar opens settings. The
 * views are found once in initView, and the profile values are reloaded in every onResume.
 */
package com.welranex.changyou.fragment;

import com.welranex.changyou.http.HttpUrlUtil;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.activity.MyActyActivity;
import com.welranex.changyou.activity.MyOrderActivity;
import com.welranex.changyou.money.WalletActivty;
import com.welranex.changyou.setting.SettingActivity;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

/**
 * 个人中心
 * 
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {

	private RelativeLayout mWalletLayout;
	private RelativeLayout mMyOrderLayout;
	
	private RelativeLayout mMyActyLayout;
	
	private CircleImageView mHeadImg;
	private TextView mNickNameText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = setContentLayout(inflater, R.layout.fragment_profile);

		setTitle("我的");
		// Puts a settings icon on the title bar's right side; a tap on its container opens the
		// settings screen.
		setRighrResouse(R.drawable.settings);
		getRightLayout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingActivity.class));
			}
		});
		initView(v);

		return getParentView();
	}

	private void initView(View v) {
		mWalletLayout = (RelativeLayout) v.findViewById(R.id.rl_wallet);
		mWalletLayout.setOnClickListener(this);
		
		mHeadImg = (CircleImageView) v.findViewById(R.id.profile_icon);
		mNickNameText = (TextView) v.findViewById(R.id.tv_profile_nick_name);
		
		mMyOrderLayout = (RelativeLayout) v.findViewById(R.id.rl_order);
		mMyOrderLayout.setOnClickListener(this);
		
		mMyActyLayout = (RelativeLayout) v.findViewById(R.id.rl_acty);
		mMyActyLayout.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read from preferences on every resume, so a nickname or avatar changed on another screen
		// appears when the user comes back; missing values read as empty.
		mNickNameText.setText(PrefUtils.getPrefString(getActivity(), 
				"user_nick_name", ""));
		String userIconImg = PrefUtils.getPrefString(getActivity(), 
				"user_icon_url", "");
		// The stored avatar value is a path, which is appended to URL_IMG_PRE before the image is
		// loaded.
		userIconImg = HttpUrlUtil.URL_IMG_PRE+userIconImg;
		ImageLoader.getInstance().displayImage(userIconImg,
				mHeadImg, ImageLoaderDisplayOptions.getOptions());
	}

	@Override
	public void onClick(View v) {
		// The three rows registered in initView share this listener and are told apart by view id.
		switch (v.getId()) {
		case R.id.rl_acty:
			startActivity(new Intent(getActivity(), MyActyActivity.class));
			break;
		case R.id.rl_wallet:
			startActivity(new Intent(getActivity(), WalletActivty.class));
			break;
		case R.id.rl_order:
			startActivity(new Intent(getActivity(), MyOrderActivity.class));
			break;
		default:
			break;
		}

	}
}
