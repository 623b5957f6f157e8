/* Stand-in for the Easemob chat demo's DemoHXSDKHelper: sets up the settings model and the
 * chat options from it, and signs the chat user out. */
package com.easemob.applib;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;

public class DemoHXSDKHelper extends HXSDKHelper {

	public static DemoHXSDKHelper getInstance() {
		return (DemoHXSDKHelper) HXSDKHelper.getInstance();
	}

	public void onInit(Context context) {
		appContext = context.getApplicationContext();
		model = new DemoHXSDKModel(appContext);
		EMChatOptions options = EMChatManager.getInstance().getChatOptions();
		options.setNoticeBySound(model.getSettingMsgSound());
		options.setNoticedByVibrate(model.getSettingMsgVibrate());
		EMChatManager.getInstance().setChatOptions(options);
	}

	/** unbindDeviceToken: the stand-in has no push token to unbind. */
	public void logout(boolean unbindDeviceToken, EMCallBack callback) {
		EMChatManager.getInstance().logout();
		if (callback != null) {
			callback.onSuccess();
		}
	}
}
