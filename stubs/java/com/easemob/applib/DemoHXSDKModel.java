/* Stand-in for the Easemob chat demo's DemoHXSDKModel: the new-message sound and vibrate
 * settings, kept in SharedPreferences (both on until changed). */
package com.easemob.applib;

import android.content.Context;
import android.content.SharedPreferences;

public class DemoHXSDKModel {

	private static final String PREFS_NAME = "hx_settings";
	private static final String KEY_MSG_SOUND = "setting_msg_sound";
	private static final String KEY_MSG_VIBRATE = "setting_msg_vibrate";

	private final SharedPreferences prefs;

	public DemoHXSDKModel(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean getSettingMsgSound() {
		return prefs.getBoolean(KEY_MSG_SOUND, true);
	}

	public void setSettingMsgSound(boolean on) {
		prefs.edit().putBoolean(KEY_MSG_SOUND, on).apply();
	}

	public boolean getSettingMsgVibrate() {
		return prefs.getBoolean(KEY_MSG_VIBRATE, true);
	}

	public void setSettingMsgVibrate(boolean on) {
		prefs.edit().putBoolean(KEY_MSG_VIBRATE, on).apply();
	}
}
