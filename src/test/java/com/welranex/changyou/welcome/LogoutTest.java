/*
 * Robolectric test for logout from SettingActivity. The user is signed in, a password is stored
 * and chat is signed in; the logout click shows a confirm dialog whose confirm button must close
 * the dialog, store an empty password, leave chat and start LoginActivity on a new, cleared task.
 */
package com.welranex.changyou.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.setting.SettingActivity;
import com.welranex.changyou.utils.PrefConstants;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LogoutTest extends BackendTest {

    @Test
    public void logoutClearsThePasswordLeavesChatAndOpensLoginOnAClearedTask() {
        User amy = newUser("13500000001", "secret", "Amy", 0);
        signIn(amy);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Stores a password so the test can see logout clear it.
        PrefUtils.setPrefString(settings, PrefConstants.PASSWORD, amy.password);
        // Only the chat sign-in state matters later, so the callback does nothing.
        EMChatManager.getInstance().login(amy.userCode, amy.password, new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        });

        settings.findViewById(R.id.tv_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        TextView ok = (TextView) confirm.findViewById(R.id.tv_dialog_relogin);
        assertEquals("确定退出", ok.getText().toString());
        ok.performClick();

        assertFalse(confirm.isShowing());
        // The default "x" means the empty result shows an empty value was stored, not a missing
        // key.
        assertEquals("", PrefUtils.getPrefString(settings, PrefConstants.PASSWORD, "x"));
        assertFalse("signed out of chat", EMChatManager.getInstance().updateCurrentUserNick("Amy"));
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Both flags must be set; masking keeps other flags on the intent from failing the check.
        int clearedTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clearedTask, login.getFlags() & clearedTask);
    }
}
