/*
 * Checks the app's push handling under Robolectric without the push service. push() clears
 * notifications, broadcasts an intent with JPush's title, message, content-type and extra keys,
 * and idles the main looper so it is handled. The tests then read the NotificationManager. A
 * received custom message must post one notification with the pushed title and text, and its tap
 * opens a screen chosen by content type. Type 13 passes secondKillId on as recordId. Extras that
 * aren't JSON, or the notification-opened action, must post nothing, and the JPush log tag must
 * hold an error.
 */
package com.welranex.changyou.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.welranex.changyou.activity.GoodDescActivtiy;
import com.welranex.changyou.activity.SystemMsgActivity;
import com.welranex.changyou.money.ConsumeRecordActivity;
import com.welranex.changyou.welcome.LoginActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The test application, made anew by Robolectric for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A push broadcast with the action and extras the push service gives the app's receiver (earlier notifications cleared). */
    private void push(String action, String contentType, String extras) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Intent intent = new Intent(action).putExtra(JPushInterface.EXTRA_TITLE, "畅游")
                .putExtra(JPushInterface.EXTRA_MESSAGE, "消息" + contentType)
                .putExtra(JPushInterface.EXTRA_CONTENT_TYPE, contentType).putExtra(JPushInterface.EXTRA_EXTRA, extras);
        // Sent through the application, so a receiver registered for the action gets it. idle()
        // then runs the main looper's pending work before the caller inspects notifications.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        // The shadow lists every notification posted and not cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen the notification's tap opens. */
    private Intent target() {
        // Exactly one notification must exist; because push() cancels all first, it belongs to the
        // latest push.
        assertEquals(1, notifications().size());
        // The PendingIntent's saved intent shows which activity a tap would start.
        return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void aCustomMessagePostsANotificationThatOpensTheSystemMessages() {
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "11", "{}");
        assertEquals(SystemMsgActivity.class.getName(), target().getComponent().getClassName());
        Notification notification = notifications().get(0);
        assertEquals("畅游", shadowOf(notification).getContentTitle().toString());
        assertEquals("消息11", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void eachTypeOpensItsScreenAndOtherPushesPostNothing() {
        // Parallel to screens, so type i expects screens[i]: types 0, 1, 2, 5, 7, 10 and 12 open
        // SystemMsgActivity, 3, 4 and 6 ConsumeRecordActivity, and 8 and 9 LoginActivity.
        String[] types = {"0", "1", "2", "5", "7", "10", "12", "3", "4", "6", "8", "9"};
        Class<?>[] screens = {SystemMsgActivity.class, SystemMsgActivity.class, SystemMsgActivity.class,
                SystemMsgActivity.class, SystemMsgActivity.class, SystemMsgActivity.class, SystemMsgActivity.class,
                ConsumeRecordActivity.class, ConsumeRecordActivity.class, ConsumeRecordActivity.class,
                LoginActivity.class, LoginActivity.class};
        for (int i = 0; i < types.length; i++) {
            push(JPushInterface.ACTION_MESSAGE_RECEIVED, types[i], "{}");
            // The content type is the assertion's message, so a failure names the type that went
            // wrong.
            assertEquals(types[i], screens[i].getName(), target().getComponent().getClassName());
        }
        // The extras' secondKillId "88" must reach GoodDescActivtiy as its recordId extra.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "13", "{\"secondKillId\":\"88\"}");
        assertEquals(GoodDescActivtiy.class.getName(), target().getComponent().getClassName());
        assertEquals("88", target().getStringExtra("recordId"));

        // Extras that fail to parse as JSON must post no notification.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "11", "not json");
        assertTrue(notifications().isEmpty());
        // The opened action posts nothing either, even with a valid type and extras.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "11", "{}");
        assertTrue(notifications().isEmpty());
        // Searches the whole test's log for the tag, so an error from any push above satisfies it.
        assertTrue(ShadowLog.getLogsForTag("JPush").stream().anyMatch(log -> log.type == Log.ERROR));
    }
}
