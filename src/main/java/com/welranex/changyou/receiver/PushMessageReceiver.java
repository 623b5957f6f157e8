/*
 * Receives broadcasts from the JPush SDK and logs each one. For a custom message it builds a JSON
 * object from the title, text, content type and parsed extras. That object goes through
 * manageMessage into showNotification, which posts a system notification whose tap target is
 * chosen by the numeric content type. The static msgId counter is shared by every notification,
 * serving as both the notification id and the PendingIntent request code. Any exception along the
 * custom-message path is caught and logged in onReceive, so no notification appears in that case.
 */
package com.welranex.changyou.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welranex.changyou.activity.GoodDescActivtiy;
import com.welranex.changyou.activity.SystemMsgActivity;
import com.welranex.changyou.money.ConsumeRecordActivity;
import com.welranex.changyou.welcome.LoginActivity;
import com.welranex.changyousports.R;

import java.util.List;

public class PushMessageReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// printBundle lists every extra of the broadcast, so each action is logged with its full
		// payload.
		Log.d(TAG, "极光推送[PushMessageReceiver] onReceive - "
				+ intent.getAction() + ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[PushMessageReceiver] 接收Registration Id : " + regId);
		
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "[PushMessageReceiver] 接收到推送下来的自定义消息: "
					+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			String extrasStr = bundle.getString(JPushInterface.EXTRA_EXTRA);
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String contentType = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
			String title = bundle.getString(JPushInterface.EXTRA_TITLE);
			try{
				// The title is stored as an empty string rather than null so that manageMessage
				// can read it with getAsString.
				JsonObject jo = new JsonObject();
				// 没有标题的消息也要显示
				jo.addProperty("title", title == null ? "" : title);
				jo.addProperty("msg_content", message);
				jo.addProperty("content_type", contentType);
				
				// The extras text must hold a JSON object; otherwise parsing or getAsJsonObject
				// throws and the catch below logs the message instead.
				JsonObject extras = new JsonParser().parse(extrasStr).getAsJsonObject();
				jo.add("extras", extras);
				Log.d(TAG, "[PushMessageReceiver] 接收到推送下来的自定义消息extras对象内容: " + extras.toString());
				//管理消息
				manageMessage(context,intent, jo, extras);
			}catch(Exception e){
				// This catch covers manageMessage and showNotification as well, so a bad content
				// type or a missing extras key ends here too.
				Log.e(TAG, "-----解析json格式发生错误，其中message = " + message);
			}
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "[PushMessageReceiver] 接收到推送下来的通知");
			// The notification id is read here only for logging.
			int notifactionId = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[PushMessageReceiver] 接收到推送下来的通知的ID: " + notifactionId);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "[PushMessageReceiver] 用户点击打开了通知");

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d(TAG, "[PushMessageReceiver] 用户收到到RICH PUSH CALLBACK: "
					+ bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			boolean connected = intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[PushMessageReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			Log.d(TAG, "[PushMessageReceiver] Unhandled intent - "
					+ intent.getAction());
		}
	}
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// The getter is chosen by key because the notification id is stored as an int and the
		// connection flag as a boolean, while every other key is read as a string.
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	
	/*****************管理调度消息********************/
	/**
	 * 管理JPush的消息
	 *@param message 消息数据体
	 * */
	public void manageMessage(Context context, Intent intent, JsonObject message, JsonObject extras){
		// All three properties are read back from the object built in onReceive.
		String msgTitle = message.get("title").getAsString();
		String msgContent = message.get("msg_content").getAsString();
		String contentType = message.get("content_type").getAsString();
		// content_type must be decimal text, for example "3" gives 3, which opens the consume
		// record page; non-numeric text makes parseInt throw a NumberFormatException, which is
		// caught in onReceive.
		int msgType = Integer.parseInt(contentType);
		//开启通知
		showNotification(context,msgTitle,msgContent,msgType,extras);
	}
	
	/**
	 * Asks for at most one running task and compares the package of its top activity with this
	 * app's package; an empty list gives false.
	 */
	public boolean isAppOnForeground(Context context){
		ActivityManager activityManager =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List <ActivityManager.RunningTaskInfo> taskInfos =activityManager.getRunningTasks(1);
		return taskInfos.size()>0 && TextUtils.equals(context.getPackageName(), taskInfos.get(0).topActivity.getPackageName());
	}
	
	/***********************************通知操作*********************************/
	static public int msgId = 1;
	/**
	 * 显示通知
	 * @param msgTitle 标题 
	 * @param msgContent 消息内容
	 * @param msgType 消息类型
	 */
	public void showNotification(Context context, String msgTitle, String msgContent, int msgType, JsonObject extras){
		NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.when = System.currentTimeMillis();
		// FLAG_AUTO_CANCEL removes the notification once it is tapped; DEFAULT_ALL turns on the
		// default sound, vibration and lights.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		
		Intent jumpIntent = null; // 点击通知跳转页面的意图
		// Maps content types to pages: 0, 1, 2, 5, 7, 10, 11 and 12 open system messages; 3, 4 and
		// 6 open consume records; 8 and 9 open login; 13 opens goods detail.
		switch(msgType){
		case 0 :
		case 1 :
		case 2 :
		case 5 :
		case 7 :
		case 10 :
		case 11 :
		case 12 :
			jumpIntent = new Intent(context, SystemMsgActivity.class);
			break;
		case 3 :
		case 4 :
		case 6 :
			jumpIntent = new Intent(context, ConsumeRecordActivity.class);
			break;
		case 8:
		case 9:
			jumpIntent = new Intent(context, LoginActivity.class);
			break;
		case 13:
			jumpIntent = new Intent(context, GoodDescActivtiy.class);
			// Type 13 requires a secondKillId key in extras, which is forwarded to the page as
			// recordId.
			String recordId = extras.get("secondKillId").getAsString();
			jumpIntent.putExtra("recordId", recordId);
			break;
		}
		// NEW_TASK is required because the activity is started from a receiver context rather than
		// from an activity; CLEAR_TOP removes any activities above an existing instance of the
		// target.
		jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK	| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using msgId as the request code keeps each notification's PendingIntent distinct, so the
		// extras of one are not merged into another.
		PendingIntent pi = PendingIntent.getActivity(context, msgId, jumpIntent, 0);
		notification.setLatestEventInfo(context, msgTitle, msgContent, pi);
		// The post-increment posts under the current id and moves the counter on for the next
		// message.
		notiManager.notify(msgId++, notification);
	}
}
