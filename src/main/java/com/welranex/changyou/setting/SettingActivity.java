/*
 * Settings screen that shows the stored avatar and nickname, switches chat message sound and
 * vibration, opens other settings screens, logs out, and checks for, downloads and starts
 * installing a newer app package. Tapping the update row shows a loading dialog and posts the
 * version request one second later. When the server reports a higher versionCode, the request
 * stores the download URL in downurl and shows a confirm dialog whose listener starts a background
 * download thread. That thread reports through mHandler with codes 1 (finished), 2 (progress) and
 * 3 (failure). Code 1 calls update, which opens the installer only for an archive signed like the
 * installed app.
 */
package com.welranex.changyou.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.easemob.applib.DemoHXSDKHelper;
import com.easemob.applib.DemoHXSDKModel;
import com.easemob.applib.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.activity.BaseActivity;
import com.welranex.changyou.activity.BuildAddressActivtiy;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.ui.view.DownLoadProgressDialog;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyou.welcome.LoginActivity;
import com.welranex.changyousports.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Full download URL, built from the image prefix plus the server's downloadPath; the update
	 * check sets it before the confirm dialog appears, and the download thread reads it.
	 */
	private String downurl;
	/**
	 * Chat options fetched once in onCreate; both toggle listeners change this same object and
	 * hand it back to the chat manager.
	 */
	private EMChatOptions chatOptions;
	DemoHXSDKModel model;

	public static final String FROM_TYPE = "android";

	private RelativeLayout mProfileLayout;

	private RelativeLayout mPasswordLayout;

	private RelativeLayout mDetectUpdateLayout;

	private RelativeLayout mAboutLayout;

	private ToggleButton mVoiceBtn;

	private ToggleButton mVibrateBtn;

	private TextView mLogoutButton;

	/**
	 * 用户头像
	 */
	private CircleImageView mHeadImg;

	/**
	 * 用户昵称
	 */
	private TextView mNickNameText;

	/**
	 * 加载进度条的对话框,这个用于在获取最新版本时候显示的对话框、
	 */
	private LoadingDialog mLoadingDialog;

	private RelativeLayout mAddressLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentLayout(R.layout.activity_setting);
		getLeftLayout().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
		setTitle("设置");

		// Both values must be set before initView, because the toggle setup reads model and the
		// listeners use chatOptions.
		chatOptions = EMChatManager.getInstance().getChatOptions();
		model = (DemoHXSDKModel) HXSDKHelper.getInstance().getModel();

		initView();
	}

	/**
	 * 初始化布局文件
	 */
	private void initView() {
		mHeadImg = (CircleImageView) findViewById(R.id.img_setting_user_icon);
		mNickNameText = (TextView) findViewById(R.id.tv_setting_user_nick_name);

		// 退出登录按钮
		mLogoutButton = (TextView) findViewById(R.id.tv_logout);
		mLogoutButton.setOnClickListener(this);

		// 修改密码
		mPasswordLayout = (RelativeLayout) findViewById(R.id.rl_setting_password);
		mPasswordLayout.setOnClickListener(this);

		// 地址管理
		mAddressLayout = (RelativeLayout) findViewById(R.id.rl_setting_address);
		mAddressLayout.setOnClickListener(this);

		// 填写资料
		mProfileLayout = (RelativeLayout) findViewById(R.id.rl_profile);
		mProfileLayout.setOnClickListener(this);

		// 检测更新
		mDetectUpdateLayout = (RelativeLayout) findViewById(R.id.rl_detect_update);
		mDetectUpdateLayout.setOnClickListener(this);

		// 关于
		mAboutLayout = (RelativeLayout) findViewById(R.id.rl_about);
		mAboutLayout.setOnClickListener(this);

		mVoiceBtn = (ToggleButton) findViewById(R.id.tog_btn_voice);
		// The checked state is set before the listener is attached, so the stored value is not
		// written back during setup.
		mVoiceBtn.setChecked(model.getSettingMsgSound());
		mVoiceBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						//设置新消息通知方式
						chatOptions.setNoticeBySound(isChecked);
						// Each change updates the live chat options and the stored model setting,
						// so the next visit to this screen starts from the new value.
						EMChatManager.getInstance().setChatOptions(chatOptions);
						HXSDKHelper.getInstance().getModel().setSettingMsgSound(isChecked);
					}
				});

		mVibrateBtn = (ToggleButton) findViewById(R.id.tog_btn_vibrate);
		mVibrateBtn.setChecked(model.getSettingMsgVibrate());
		mVibrateBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						//设置新消息通知方式
						chatOptions.setNoticedByVibrate(isChecked);
						EMChatManager.getInstance().setChatOptions(chatOptions);
						HXSDKHelper.getInstance().getModel().setSettingMsgVibrate(isChecked);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_profile:
			startActivity(new Intent(this, ProfileActivity.class));
			break;

		case R.id.rl_setting_password:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;

		case R.id.rl_setting_address:
			startActivity(new Intent(this, BuildAddressActivtiy.class));
			break;

		case R.id.rl_detect_update:
			// Kept in a field so the request's onFinish can dismiss it once the check ends.
			mLoadingDialog = new LoadingDialog(this, "正在获取最新版本信息...");
			mLoadingDialog.show();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					httpDetectUpdate(HttpUrlUtil.INFACED_ID_DETECT_UPDATE, FROM_TYPE);
				}
			}, 1000);
			break;

		case R.id.rl_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		case R.id.tv_logout:
			// Nothing is logged out here; the work runs in logOutListener only when the dialog's
			// confirm button is pressed.
			new ReLoginDialog(this, "确定要退出当前用户吗?", "确定退出", logOutListener)
					.show();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// The avatar and nickname are read from preferences on every resume, so values changed
		// while another screen was open show on return.
		super.onResume();

		// 加载用户头像
		String userIconImg = PrefUtils.getPrefString(this,
				"user_icon_url", "");
		// The stored value is a path joined onto a fixed prefix; an empty stored path leaves only
		// the prefix.
		userIconImg = HttpUrlUtil.URL_IMG_PRE + userIconImg;

		ImageLoader.getInstance().displayImage(userIconImg, mHeadImg,
				ImageLoaderDisplayOptions.getOptions());

		mNickNameText
				.setText(PrefUtils.getPrefString(this,
						"user_nick_name", ""));
	}

	/**
	 * 退出当前用户
	 */
	View.OnClickListener logOutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 清除密码
			PrefUtils.setPrefString(SettingActivity.this, "password", "");

			DemoHXSDKHelper.getInstance().logout(true, null);
			Intent reLoginIntent = new Intent(SettingActivity.this,
					LoginActivity.class);

			// 清空activity栈的方式
			reLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(reLoginIntent);
		}
	};

	/**
	 * Set by the update check; while it is non-null, a confirm dialog is pending.
	 */
	ReLoginDialog confirmDownloadDialog;

	View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog is cleared before the download starts, so a repeated click finds null and
			// does not start a second download.
			if (confirmDownloadDialog != null) {
				confirmDownloadDialog.dismiss();
				confirmDownloadDialog = null;
				httpDownLoadNewpackage();
			}
		}
	};

	DownLoadProgressDialog progressDialog;

	private void httpDownLoadNewpackage() {
		// Reset so the read loop below runs; the thread sets it to true when the stream ends.
		canceled = false;
		progressDialog = new DownLoadProgressDialog(this);
		progressDialog.show();

		// Network and file work run off the main thread; the thread touches the UI only through
		// messages to mHandler.
		new Thread() {

			public void run() {

				try {
					URL url = new URL(downurl);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();

					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File ApkFile = new File(
							Environment.getExternalStorageDirectory(),
							"changyou.apk");
					// Removes any package left by an earlier download at the same path before the
					// new one is written.
					if (ApkFile.exists()) {
						ApkFile.delete();
					}
					FileOutputStream fos = new FileOutputStream(ApkFile);
					int count = 0;
					byte buf[] = new byte[512];
					do {
						int numread = is.read(buf);
						count += numread;

						// Progress is a whole percentage, for example 1024 bytes read of 4096
						// gives (1024 / 4096) * 100 = 25.
						progress = (int) (((float) count / length) * 100);
						// 更新进度
						mHandler.sendEmptyMessage(2);
						// A read returning -1 marks the end of the stream; the loop treats that as
						// a finished download, sets canceled and sends code 1.
						if (numread <= 0) {
							canceled = true;
							mHandler.sendEmptyMessage(1);
							break;
						}
						fos.write(buf, 0, numread);
					} while (!canceled);
					fos.close();
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}

			}

		}.start();

	}

	/**
	 * Both fields are written by the download thread; progress is read by the handler when it
	 * receives code 2.
	 */
	boolean canceled = false;
	int progress = 0;
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread and may touch dialogs.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 下载完成
			case 1:
				// On completion the progress dialog closes before update checks and installs the
				// package.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				update();
				break;
			case 2:
				progressDialog.setProgress(progress);
				break;
			// 下载失败
			case 3:
				// Failure messages come from a malformed URL or any I/O error in the download
				// thread.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				T.showShort(SettingActivity.this, "下载失败");
				break;
			}
		}
	};

	/**
	 * Opens the system installer through ACTION_VIEW with the package-archive MIME type, but only
	 * after the signature check passes.
	 */
	public void update() {
		File apkFile = new File(Environment.getExternalStorageDirectory(),
				"changyou.apk");
		// A file that fails the check is deleted, so the next download starts from an empty path.
		if (!isSignedLikeInstalledApp(apkFile)) {
			apkFile.delete();
			T.showShort(SettingActivity.this, "安装包校验失败");
			return;
		}
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Returns true only when the archive parses, carries at least one signature, has this app's
	 * package name, and has the same signature set as the installed app.
	 */
	private boolean isSignedLikeInstalledApp(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(
				apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| archiveInfo.signatures.length == 0
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installedInfo.signatures == null) {
				return false;
			}
			// Comparing as sets ignores order, so archive [A, B] matches installed [B, A], while
			// [A] against [A, B] does not match.
			return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(installedInfo.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Posts fromType and the stored token to the update endpoint and handles the JSON result on
	 * the handler's callbacks.
	 */
	private void httpDetectUpdate(String itfaceId, String fromType) {
		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("fromType", fromType);
		params.put("token", PrefUtils.getPrefString(this,
				"token", ""));

		HttpUtil.post(url, params, new JsonHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// The data field is itself a JSON string, parsed again for each of the three
					// fields read.
					String data = JsonUtils.getData(response);

					String remoteVersionCode = JsonUtils.getData(
							new JSONObject(data), "versionCode");
					String remoteVersionName = JsonUtils.getData(
							new JSONObject(data), "versionName");

					String remoteUlr = JsonUtils.getData(
							new JSONObject(data), "downloadPath");

					remoteUlr = HttpUrlUtil.URL_IMG_PRE + remoteUlr;
					downurl = remoteUlr;
					// 先获取本地版本号并与服务器端版本号作比较
					PackageInfo pInfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					int versionCode = pInfo.versionCode;
					// Only versionCode decides; for example, remote "12" against local 11 prompts
					// a download, while "11" reports up to date. A non-numeric code throws and is
					// handled below.
					if (Integer.parseInt(remoteVersionCode) > versionCode) {
						// 存在新版本
						T.showShort(SettingActivity.this,
								"发现新版本，版本号：" +remoteVersionName);


						String msg = "发现新版本，版本号："+remoteVersionName+"   是否马上下载？";

						confirmDownloadDialog = new ReLoginDialog(
								SettingActivity.this, msg, "立刻下载",
								confirmListener);
						confirmDownloadDialog.show();

					} else {
						T.showShort(SettingActivity.this, "已经是最新版本");
					}

				} catch (Exception e) {

					// Any failure in parsing, number conversion or the local package lookup ends
					// here with the same message.
					T.showShort(SettingActivity.this, "检测更新失败");
					e.printStackTrace();

				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Dismisses and clears the loading dialog opened by the update click.
				if (mLoadingDialog != null) {

					mLoadingDialog.dismiss();
					mLoadingDialog = null;
				}
			}
		});
	}

}
