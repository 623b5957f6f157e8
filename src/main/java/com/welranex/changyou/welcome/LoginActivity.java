/*
 * Signs a user in with phone and password in two stages. First an HTTP login, whose token and user
 * profile are saved to preferences. Then a login to the EaseMob chat service on a worker thread,
 * after which MainActivity opens and this screen finishes. A JPush alias is set to the phone
 * number along the way. The isLoginingNow flag, the loading dialog and the enabled state of the
 * login area track one attempt. Each failure path and any dismissal of the dialog clear the flag
 * and re-enable the area, and the final navigation happens only while the flag is still set.
 */
package com.welranex.changyou.welcome;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.easemob.EMCallBack;
import com.easemob.applib.DemoHXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.entity.UserEntity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.http.JsonHandler;
import com.welranex.changyou.http.JsonUtils;
import com.welranex.changyou.ui.view.CircleImageView;
import com.welranex.changyou.ui.view.LoadingDialog;
import com.welranex.changyou.utils.FaseClickUtils;
import com.welranex.changyou.utils.ImageLoaderDisplayOptions;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.PrefConstants;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.utils.T;
import com.welranex.changyousports.R;

import java.util.Set;

import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "xxx";

	/**
	 * Message codes that mHandler maps to the matching JPush setAliasAndTags call.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;

	private ImageView mForgetPasswordImg;
	private RelativeLayout mLoginLayout;
	private TextView mRegisterText;
	private EditText mUserNameEdit;
	private EditText mUserPasswordEdit;

	private LoadingDialog mLoginDialog;
	private CircleImageView mHeadImg;
	/**
	 * True from the start of httpLogin until the attempt fails, the dialog is dismissed, the
	 * activity is destroyed or MainActivity is launched. The chat login and the jump to
	 * MainActivity check it, so dismissing the dialog mid-request stops navigation.
	 */
	private boolean isLoginingNow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		mHeadImg = (CircleImageView) findViewById(R.id.img_login_head_icon);
		mUserNameEdit = (EditText) findViewById(R.id.et_login_user_name);
		mUserPasswordEdit = (EditText) findViewById(R.id.et_login_user_password);
		mLoginLayout = (RelativeLayout) findViewById(R.id.rl_login);

		mForgetPasswordImg = (ImageView) findViewById(R.id.img_login_help);
		mForgetPasswordImg.setOnClickListener(this);
		mRegisterText = (TextView) findViewById(R.id.tv_goto_register);
		mRegisterText.setOnClickListener(this);

		// Prefills the last saved account and shows the saved avatar, prefixing the stored
		// relative path with URL_IMG_PRE. An empty stored path leaves the layout's default image.
		String userName = PrefUtils.getPrefString(this, PrefConstants.ACCOUNT,
				"");
		mUserNameEdit.setText(userName);
		String userIconImg = PrefUtils.getPrefString(this,
				PrefConstants.USER_ICON_URL, "");
		if (!"".equals(userIconImg)) {
			userIconImg = HttpUrlUtil.URL_IMG_PRE + userIconImg;
			ImageLoader.getInstance().displayImage(userIconImg, mHeadImg,
					ImageLoaderDisplayOptions.getOptions());
		}
		// The watcher is attached after setText, so the prefill does not trigger it; the avatar
		// was already set just above.
		mUserNameEdit.addTextChangedListener(nameTextWatcher);
	}

	/**
	 * Swaps the avatar as the number is edited. Only when the text reaches exactly 11 characters
	 * is it compared with the saved account: a different number shows login_icon, and the saved
	 * one reloads the saved avatar. Other lengths keep whatever image is shown; deleting one digit
	 * from 11 leaves the avatar as it was.
	 */
	TextWatcher nameTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (s.length() == 11) {
				if (!s.toString().equals(
						PrefUtils.getPrefString(LoginActivity.this,
								PrefConstants.ACCOUNT, ""))) {
					mHeadImg.setImageResource(R.drawable.login_icon);
				} else {
					String userIconImg = PrefUtils.getPrefString(
							LoginActivity.this, PrefConstants.USER_ICON_URL, "");
					if (!"".equals(userIconImg)) {
						userIconImg = HttpUrlUtil.URL_IMG_PRE + userIconImg;
						ImageLoader.getInstance().displayImage(userIconImg,
								mHeadImg, ImageLoaderDisplayOptions.getOptions());
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void loginOnClick(View v) {
		String name = mUserNameEdit.getText().toString().trim();
		final String password = mUserPasswordEdit.getText().toString().trim();
		// Empty name or password after trimming shows a message. Otherwise the login area is
		// disabled until the dismiss listener or a failure path enables it again, so a second tap
		// cannot start a parallel request.
		if ("".equals(name) || "".equals(password)) {
			T.showLong(this, "请输入用户名或者密码");
		} else {
			mLoginLayout.setEnabled(false);
			httpLogin(HttpUrlUtil.INFACED_ID_LOGIN, name, password);
		}
	}

	private void httpLogin(String itfaceId, final String userName,
			final String userPassword) {
		mLoginDialog = new LoadingDialog(this, "正在登录");
		mLoginDialog.show();
		// Dismissing the dialog by any means clears isLoginingNow and re-enables the login area,
		// which also cancels a pending navigation.
		mLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				isLoginingNow = false;
				mLoginLayout.setEnabled(true);
			}
		});
		isLoginingNow = true;
		String url = HttpUrlUtil.getUrl(itfaceId);
		RequestParams params = new RequestParams();
		params.put("phone", userName);
		// The server receives the MD5 hash of the trimmed password.
		params.put("password", MD5Util.getMD5String(userPassword));
		HttpUtil.post(url, params, new JsonHandler(this) {

			@Override
			public void onSuccess(JSONObject response) {

				// The token is saved before the user data is parsed, so it stays stored even if
				// parsing below throws.
				String token = JsonUtils.getToken(response);
				PrefUtils.setPrefString(LoginActivity.this,
						PrefConstants.TOKEN, token);
				String data = JsonUtils.getData(response);
				// Any exception while parsing or saving lands in the catch, for example a null
				// data string, where Gson returns null and the first getter throws. The catch
				// resets the attempt the same way onFailure does.
				try {
					Gson gson = new Gson();
					final UserEntity userEntity = gson.fromJson(data,
							UserEntity.class);
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.USER_NAME, userEntity.getUserName());
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.USER_CODE, userEntity.getUserCode());
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.ACCOUNT, userEntity.getPhone());
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.PASSWORD, MD5Util.getMD5String(userPassword));
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.USER_ICON_URL,
							userEntity.getHeadImage());
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.USER_NICK_NAME,
							userEntity.getNickName());
					PrefUtils.setPrefInt(LoginActivity.this,
							PrefConstants.USER_TYPE, userEntity.getUserType());
					PrefUtils.setPrefInt(LoginActivity.this,
							PrefConstants.USER_STATE, userEntity.getState());
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.USER_PHONE, userEntity.getPhone());
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.USER_HOBBY, userEntity.getHobby());
					PrefUtils.setPrefString(LoginActivity.this,
							PrefConstants.USER_SIGN, userEntity.getSign());
					// The push alias is requested whether or not the attempt was cancelled.
					setAlias(userEntity.getPhone());
					// Skipped if the dialog was dismissed while the request was in flight. The
					// chat login uses the user code as its name and MD5 applied twice to the
					// password, md5(md5(pw)), unlike the single hash sent to the HTTP server.
					if (isLoginingNow) {
						new Thread(new Runnable() {
							public void run() {
								loginHX(userEntity.getUserCode(),
										MD5Util.getMD5String(MD5Util.getMD5String(userPassword)));
							}
						}).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					mLoginLayout.setEnabled(true);
					if (mLoginDialog != null && mLoginDialog.isShowing()) {
						mLoginDialog.dismiss();
						mLoginDialog = null;
					}
					isLoginingNow = false;
				}
			}

			@Override
			public void onFailure() {
				// Super runs first so JsonHandler's own failure handling happens, then the same
				// reset as the catch block.
				super.onFailure();
				mLoginLayout.setEnabled(true);
				if (mLoginDialog != null && mLoginDialog.isShowing()) {
					mLoginDialog.dismiss();
					mLoginDialog = null;
				}
				isLoginingNow = false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag keeps a chat login still in progress from opening MainActivity after
		// this screen is destroyed. Dismissing here keeps the dialog's window from outliving the
		// activity.
		isLoginingNow = false;
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
		mLoginDialog = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Taps that isFastDoubleClick flags are dropped, so the help or register screen does not
		// open twice.
		if (FaseClickUtils.isFastDoubleClick()) {
			return;
		}
		switch (v.getId()) {
		case R.id.img_login_help:
			startActivity(new Intent(this, InputPhoneActivity.class));
			break;
		case R.id.tv_goto_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Alias requests go through mHandler, so the first call and the delayed retry in
	 * mAliasCallback follow the same path.
	 */
	private void setAlias(String alias) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
	}

	/**
	 * Code 0 is logged as success. Code 6002, logged as a timeout, re-sends the same alias after
	 * 1000 * 60 = 60 000 ms, and this repeats for as long as 6002 comes back. Any other code is
	 * only logged.
	 */
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				mHandler.sendMessageDelayed(
						mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
				break;

			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}

	};

	/**
	 * Same handling as mAliasCallback, except a 6002 result is only logged, with no retry.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				break;
			default:
				logs = "Failed with errorCode = " + code;
				Log.e(TAG, logs);
			}
		}

	};

	/**
	 * Each message passes the other argument as null: the alias case sends no tags, and the tags
	 * case sends no alias.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SET_ALIAS:
				Log.d(TAG, "Set alias in handler.");
				JPushInterface.setAliasAndTags(getApplicationContext(),
						(String) msg.obj, null, mAliasCallback);
				break;

			case MSG_SET_TAGS:
				Log.d(TAG, "Set tags in handler.");
				JPushInterface.setAliasAndTags(getApplicationContext(), null,
						(Set<String>) msg.obj, mTagsCallback);
				break;

			default:
				Log.i(TAG, "Unhandled msg - " + msg.what);
			}
		}
	};

    /**
     * Loads all groups and conversations after the chat login succeeds. If that throws, the chat
     * session is logged out and the attempt is reset through runOnUiThread. The error callback
     * resets the attempt the same way and shows the chat error message. The token and profile
     * saved by the HTTP login stay in preferences in both cases.
     */
    private void loginHX(final String name, final String pwd) {
        EMChatManager.getInstance().login(name, pwd, new EMCallBack() {

            @Override
            public void onSuccess() {
                try {
                    EMGroupManager.getInstance().loadAllGroups();
                    EMChatManager.getInstance().loadAllConversations();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DemoHXSDKHelper.getInstance().logout(true,null);
                            T.showShort(LoginActivity.this, "登陆失败");
                            mLoginLayout.setEnabled(true);
                            if (mLoginDialog != null && mLoginDialog.isShowing()) {
                                mLoginDialog.dismiss();
                                mLoginDialog = null;
                            }
                            isLoginingNow = false;
                        }
                    });
                    return;
                }
                // A failed nickname update is only logged and does not stop the login.
                boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(PrefUtils.getPrefString(LoginActivity.this, PrefConstants.USER_NICK_NAME, ""));
                if (!updatenick) {
                    Log.e("LoginActivity", "update current user nick fail");
                }
                // The flag is cleared before MainActivity starts, so the dialog dismissal that
                // follows from finish and onDestroy finds it already false.
                if(isLoginingNow) {
                	isLoginingNow = false;
                	Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                	startActivity(intent);
                	finish();
                }
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                runOnUiThread(new Runnable() {
                    public void run() {
        				mLoginLayout.setEnabled(true);
    					isLoginingNow = false;
        				if (mLoginDialog != null && mLoginDialog.isShowing()) {
        					mLoginDialog.dismiss();
        					mLoginDialog = null;
        				}
                        Toast.makeText(getApplicationContext(), "登陆失败" + message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
