/*
 * Robolectric tests for LoginActivity against the in-memory backend. A successful login stores the
 * profile in preferences, sets the JPush alias, signs in to chat, starts MainActivity and
 * finishes; a second LoginActivity then reads the stored account and loads its avatar from the
 * backend's files. Empty fields are refused at once by toast, while a wrong password is refused
 * after the backend replies, with the login button disabled in between and no token stored.
 */
package com.welranex.changyou.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.PrefConstants;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

public class LoginActivityTest extends BackendTest {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    @Test
    public void loginStoresTheProfileSignsInToPushAndChatAndOpensMain() {
        User amy = newUser("13800000001", "secret", "Amy", 1);
        amy.headImage = "upload/head/amy.png";
        backend.files.put(amy.headImage, PNG);
        // Starts signed out of chat so the later nick update can succeed only through the login.
        EMChatManager.getInstance().logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_user_name)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_login_user_password)).setText("secret");
        login.findViewById(R.id.rl_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The stored token has 32 characters; the refused-login test checks that no such token is
        // stored.
        assertEquals(32, PrefUtils.getPrefString(login, PrefConstants.TOKEN, "").length());
        assertEquals(amy.userCode, PrefUtils.getPrefString(login, PrefConstants.USER_CODE, ""));
        assertEquals("13800000001", PrefUtils.getPrefString(login, PrefConstants.ACCOUNT, ""));
        assertEquals("Amy", PrefUtils.getPrefString(login, PrefConstants.USER_NICK_NAME, ""));
        assertEquals(amy.headImage, PrefUtils.getPrefString(login, PrefConstants.USER_ICON_URL, ""));
        assertEquals(1, PrefUtils.getPrefInt(login, PrefConstants.USER_TYPE, 0));
        // The password is stored as its MD5 string, not as typed.
        assertEquals(MD5Util.getMD5String("secret"), PrefUtils.getPrefString(login, PrefConstants.PASSWORD, ""));
        assertEquals("13800000001", JPushInterface.getAlias());
        // Updating the nick is used as a probe of the chat sign-in, as the assertion message
        // states; LogoutTest checks it fails after logout.
        assertTrue("signed in to chat", EMChatManager.getInstance().updateCurrentUserNick("Amy"));

        // MainActivity opens with its four tabs over a pager of four pages
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        String[] tabs = {"俱乐部", "发现", "秒杀", "我的"};
        int[] tabIds = {R.id.tv_tab_club, R.id.tv_tab_discover, R.id.tv_tab_kill, R.id.tv_tab_profile};
        for (int i = 0; i < 4; i++) {
            assertEquals(tabs[i], ((TextView) mainActivity.findViewById(tabIds[i])).getText().toString());
        }
        ViewPager pager = (ViewPager) mainActivity.findViewById(R.id.vp_main);
        assertEquals(4, pager.getAdapter().getCount());
        // The profile tab is the fourth, so clicking it moves the pager to index 3.
        mainActivity.findViewById(R.id.tv_tab_profile).performClick();
        assertEquals(3, pager.getCurrentItem());

        // the next start shows the stored account and loads its avatar
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000001", ((EditText) again.findViewById(R.id.et_login_user_name)).getText().toString());
        ImageView head = (ImageView) again.findViewById(R.id.img_login_head_icon);
        // The avatar arrives later; success means the drawable is no longer built from the default
        // login_icon resource.
        waitFor(() -> head.getDrawable() != null
                && shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.login_icon);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        newUser("13800000002", "secret", "Bob", 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = (EditText) login.findViewById(R.id.et_login_user_name);
        EditText password = (EditText) login.findViewById(R.id.et_login_user_password);
        // Both fields empty, then only the password empty, give the same toast without a request.
        login.findViewById(R.id.rl_login).performClick();
        assertEquals("请输入用户名或者密码", ShadowToast.getTextOfLatestToast());
        name.setText("13800000002");
        login.findViewById(R.id.rl_login).performClick();
        assertEquals("请输入用户名或者密码", ShadowToast.getTextOfLatestToast());

        // Clearing toasts lets the wait below see only the backend's answer, not the earlier local
        // refusal.
        ShadowToast.reset();
        password.setText("wrong");
        login.findViewById(R.id.rl_login).performClick();
        // The button stays disabled while the request is pending and is enabled again after the
        // refusal.
        assertFalse(login.findViewById(R.id.rl_login).isEnabled());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.rl_login).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNotEquals(32, PrefUtils.getPrefString(login, PrefConstants.TOKEN, "").length());
    }
}
