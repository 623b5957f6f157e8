/*
 * Robolectric tests for the settings screen: the profile header, the message sound and vibrate
 * toggles, navigation to linked screens, password changes confirmed by logging in again, and the
 * version check and download. Helpers: open clicks a row and returns the intent it started, taking
 * it from the queue; submit fills the three password fields and clicks submit; logIn logs out of
 * the chat manager, clears toasts and signs in on a fresh LoginActivity. Tests change
 * backend.profile version fields and stored files to steer the update check and the download.
 */
package com.welranex.changyou.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.easemob.applib.DemoHXSDKModel;
import com.easemob.chat.EMChatManager;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.BuildAddressActivtiy;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.ui.view.DownLoadProgressDialog;
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.welcome.LoginActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class SettingTest extends BackendTest {

    @Test
    public void settingsShowTheUserKeepTheTogglesAndOpenTheirScreens() {
        User user = newUser("13800000011", "secret", "Fay", 0);
        user.headImage = "upload/head/fay.png";
        backend.files.put(user.headImage, java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        signIn(user);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Fay", ((TextView) setting.findViewById(R.id.tv_setting_user_nick_name)).getText().toString());
        ImageView head = (ImageView) setting.findViewById(R.id.img_setting_user_icon);
        // Loading the head image is asynchronous, so this waits until the placeholder has been
        // replaced.
        waitFor(() -> head.getDrawable() != null
                && shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.login_icon);

        ToggleButton voice = (ToggleButton) setting.findViewById(R.id.tog_btn_voice);
        // Sound starts on; after one click a fresh settings screen shows it off while vibrate is
        // still on.
        assertTrue(voice.isChecked());
        voice.performClick();
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(((ToggleButton) again.findViewById(R.id.tog_btn_voice)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.tog_btn_vibrate)).isChecked());
        again.findViewById(R.id.tog_btn_vibrate).performClick();
        // A new DemoHXSDKModel reads both settings back as off, so each toggle click is saved.
        DemoHXSDKModel stored = new DemoHXSDKModel(setting);
        assertFalse(stored.getSettingMsgSound());
        assertFalse(stored.getSettingMsgVibrate());

        Intent address = open(setting, R.id.rl_setting_address);
        assertEquals(BuildAddressActivtiy.class.getName(), address.getComponent().getClassName());
        // The address screen is opened without the "killId" extra.
        assertFalse(address.hasExtra("killId"));
        assertEquals(ProfileActivity.class.getName(), open(setting, R.id.rl_profile).getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open(setting, R.id.rl_about)).setup().get();
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
    }

    @Test
    public void changedPasswordsNeedTheCurrentLoginPasswordAndOnlyTheNewOneLogsIn() {
        User user = newUser("13800000012", "oldpass", "Gus", 0);
        signIn(user);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ModifyPasswordActivity passwords = Robolectric.buildActivity(ModifyPasswordActivity.class,
                open(setting, R.id.rl_setting_password)).setup().get();

        ModifyPasswordTypeActivity login = Robolectric.buildActivity(ModifyPasswordTypeActivity.class,
                open(passwords, R.id.rl_modify_login_password)).setup().get();
        // The arguments are the current password, the new one and its repeat; the screen finishes
        // once the server accepts.
        submit(login, "oldpass", "newpass", "newpass");
        waitFor(login::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        ModifyPasswordTypeActivity pay = Robolectric.buildActivity(ModifyPasswordTypeActivity.class,
                open(passwords, R.id.rl_modify_pay_password)).setup().get();
        // The pay password change is confirmed with the new login password, and its MD5 digest is
        // stored.
        submit(pay, "newpass", "246810", "246810");
        waitFor(pay::isFinishing);
        assertEquals(MD5Util.getMD5String("246810"), user.payPassword);

        // The old login password is now refused, and no screen is started.
        LoginActivity old = logIn("13800000012", "oldpass");
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(old).getNextStartedActivity());
        LoginActivity fresh = logIn("13800000012", "newpass");
        // The new password opens MainActivity.
        waitFor(() -> shadowOf(fresh).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordChangesAreRefusedWhenIncompleteMismatchedOrTheCurrentPasswordIsWrong() {
        User user = newUser("13800000013", "secret", "Hal", 0);
        signIn(user);
        ModifyPasswordTypeActivity pay = Robolectric.buildActivity(ModifyPasswordTypeActivity.class,
                new Intent().putExtra("modify_type", ModifyPasswordActivity.MODIFY_TYPE_PAY)).setup().get();
        // Each row leaves out one input or breaks one rule, in the order the screen checks them;
        // the last row is refused because a pay password needs exactly 6 digits.
        String[][] refused = {
                {"", "123456", "123456", "请输入当前登录密码"},
                {"secret", "", "123456", "请输入新密码"},
                {"secret", "123456", "", "请再次输入新密码"},
                {"secret", "123456", "654321", "两次输入的新密码不一致"},
                {"secret", "12345", "12345", "支付密码必须是6位数字"}};
        for (String[] input : refused) {
            submit(pay, input[0], input[1], input[2]);
            assertEquals(input[3], ShadowToast.getTextOfLatestToast());
        }
        // No refusal reached the backend, so the pay password is still the empty string.
        assertEquals("", user.payPassword);

        ModifyPasswordTypeActivity login = Robolectric.buildActivity(ModifyPasswordTypeActivity.class,
                new Intent().putExtra("modify_type", ModifyPasswordActivity.MODIFY_TYPE_LOGIN)).setup().get();
        submit(login, "wrong", "abc", "abc");
        // A wrong current password is refused by the server: the screen stays open and the stored
        // digest is unchanged.
        waitFor(() -> "原登录密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals(MD5Util.getMD5String("secret"), user.password);
    }

    @Test
    public void aNewerVersionIsDownloadedWithProgressAndAPackageNotSignedLikeTheAppIsDeleted() {
        signIn(newUser("13800000014", "secret", "Ida", 0));
        // Version code 2 is newer than the app, so the check offers a download of version "2.0".
        backend.profile.versionCode = 2;
        backend.profile.versionName = "2.0";
        // The package is 20000 zero bytes, which cannot carry the app's signature, so the check
        // after download fails.
        backend.files.put(backend.profile.downloadPath, new byte[20000]);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Runs twice to show that a second download goes the same way after the first file was
        // deleted.
        for (int download = 0; download < 2; download++) {
            // Clears the last toast so the waits below see only this round's toasts.
            ShadowToast.reset();
            setting.findViewById(R.id.rl_detect_update).performClick();
            // Advances the main looper one second so that work posted after the click can run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReLoginDialog);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals("发现新版本，版本号：2.0   是否马上下载？",
                    ((TextView) confirm.findViewById(R.id.tv_dialog_message)).getText().toString());

            confirm.findViewById(R.id.tv_dialog_relogin).performClick();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof DownLoadProgressDialog);
            waitFor(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
            // The progress bar reached at least 99, the dialog closed, and the failed package was
            // deleted from external storage.
            assertTrue(((ProgressBar) progress.findViewById(R.id.progress_bar_download)).getProgress() >= 99);
            assertFalse(progress.isShowing());
            assertFalse(new File(Environment.getExternalStorageDirectory(), "changyou.apk").exists());
        }
        // No installer screen was started in either round.
        assertNull(shadowOf(setting).getNextStartedActivity());

        backend.files.remove(backend.profile.downloadPath); // the download fails: the dialog closes with a notice
        setting.findViewById(R.id.rl_detect_update).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReLoginDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_relogin).performClick();
        Dialog failed = ShadowDialog.getLatestDialog();
        // Waits for both the failure toast and the closed dialog, since they come after the
        // request fails.
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()) && !failed.isShowing());
    }

    @Test
    public void aVersionNotNewerThanTheAppIsTheNewest() {
        signIn(newUser("13800000015", "secret", "Jan", 0));
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Code 1 is not newer while 2 is, so the app's own code is 1; 0 is older. Both give the
        // newest-version toast and no confirm dialog.
        for (int versionCode : new int[] {1, 0}) {
            backend.profile.versionCode = versionCode;
            ShadowToast.reset();
            setting.findViewById(R.id.rl_detect_update).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog() instanceof ReLoginDialog);
        }
    }

    private static Intent open(Activity activity, int row) {
        activity.findViewById(row).performClick();
        // Takes the started intent from the queue, so each row click pairs with one call.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void submit(ModifyPasswordTypeActivity screen, String old, String password, String again) {
        ((EditText) screen.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.et_new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_new_password_again)).setText(again);
        screen.findViewById(R.id.tv_modify_password_submit).performClick();
    }

    private static LoginActivity logIn(String phone, String password) {
        // Logs out of the chat manager so the new login does not start with the session from the
        // earlier sign-in.
        EMChatManager.getInstance().logout();
        // Clears the last toast so a toast left from earlier steps is not taken for this login's
        // reply.
        ShadowToast.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_user_name)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_user_password)).setText(password);
        login.findViewById(R.id.rl_login).performClick();
        return login;
    }
}
