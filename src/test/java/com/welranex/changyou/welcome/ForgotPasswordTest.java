/*
 * Robolectric tests for password reset against the in-memory backend. The flow runs LoginActivity,
 * InputPhoneActivity, ValidateCodeActivity, PasswordActivity and back to LoginActivity, each
 * screen built from the Intent the previous one started, which next also checks by class name.
 * Empty or mismatched input is refused by toast at once, while backend checks answer later, hence
 * waitFor. The backend's smsCodes map supplies the code sent to the phone, and the final logins
 * prove which password is stored.
 */
package com.welranex.changyou.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class ForgotPasswordTest extends BackendTest {

    private static final String PHONE = "13700000001";

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view showing text (the layouts' onClick buttons have no id). */
    private static void press(Activity activity, String text) {
        // Searches the whole window for views whose text contains text and clicks the first; with
        // no match get(0) throws IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is read once; waits use peekNextStartedActivity to leave it in place.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aNewPasswordBySmsCodeReplacesTheOldOne() {
        newUser(PHONE, "old-pass", "Amy", 0);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.img_login_help).performClick();
        InputPhoneActivity inputPhone = Robolectric.buildActivity(InputPhoneActivity.class,
                next(login, InputPhoneActivity.class)).setup().get();
        // An empty phone is refused by toast before any request.
        press(inputPhone, "下一步");
        assertEquals("请输入注册手机号", ShadowToast.getTextOfLatestToast());
        type(inputPhone, R.id.et_input_phone, PHONE);
        press(inputPhone, "下一步");
        // Whether the phone is registered is checked on the backend, so the code screen starts
        // only after the reply.
        waitFor(() -> shadowOf(inputPhone).peekNextStartedActivity() != null);

        ValidateCodeActivity validate = Robolectric.buildActivity(ValidateCodeActivity.class,
                next(inputPhone, ValidateCodeActivity.class)).setup().get();
        // A wrong code is refused with a toast read straight after the click and no next screen
        // starts.
        type(validate, R.id.et_validate_code, "12345");
        press(validate, "下一步");
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(validate).getNextStartedActivity());
        // The code the backend recorded for the phone passes the check.
        type(validate, R.id.et_validate_code, backend.smsCodes.get(PHONE));
        press(validate, "下一步");

        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class,
                next(validate, PasswordActivity.class)).setup().get();
        // Password checks run in order: first field empty, second empty, then the two differing
        // ("new-pas" against "new-pass").
        press(password, "完成");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(password, R.id.et_password_first, "new-pass");
        press(password, "完成");
        assertEquals("请确认密码", ShadowToast.getTextOfLatestToast());
        type(password, R.id.et_password_second, "new-pas");
        press(password, "完成");
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        type(password, R.id.et_password_second, "new-pass");
        press(password, "完成");
        // The reset is done on the backend, after which a toast shows, the screen finishes and
        // login opens.
        waitFor(() -> shadowOf(password).peekNextStartedActivity() != null);
        assertEquals("密码重置成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(password.isFinishing());

        // the old password no longer logs in, the new one does
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                next(password, LoginActivity.class)).setup().get();
        type(again, R.id.et_login_user_name, PHONE);
        type(again, R.id.et_login_user_password, "old-pass");
        again.findViewById(R.id.rl_login).performClick();
        // The old password is now refused by the backend.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(again, R.id.et_login_user_password, "new-pass");
        again.findViewById(R.id.rl_login).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        next(again, MainActivity.class);
    }

    @Test
    public void anUnknownPhoneAndAWrongCodeAreRefused() {
        User amy = newUser(PHONE, "old-pass", "Amy", 0);
        InputPhoneActivity inputPhone = Robolectric.buildActivity(InputPhoneActivity.class).setup().get();
        // An unregistered phone is refused by the backend and no next screen starts.
        type(inputPhone, R.id.et_input_phone, "13700000009");
        press(inputPhone, "下一步");
        waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(inputPhone).getNextStartedActivity());

        type(inputPhone, R.id.et_input_phone, PHONE);
        press(inputPhone, "下一步");
        waitFor(() -> shadowOf(inputPhone).peekNextStartedActivity() != null);
        next(inputPhone, ValidateCodeActivity.class);
        // Picks a code that differs from the sent one: 111111 if the sent code is 000000, else
        // 000000.
        String wrong = backend.smsCodes.get(PHONE).equals("000000") ? "111111" : "000000";
        // Builds the password screen straight from phone and validate_code extras, so the wrong
        // code reaches the backend without the code screen checking it first.
        Intent intent = new Intent().putExtra("phone", PHONE).putExtra("validate_code", wrong);
        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, intent).setup().get();
        type(password, R.id.et_password_first, "new-pass");
        type(password, R.id.et_password_second, "new-pass");
        press(password, "完成");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(password).getNextStartedActivity());
        // The refused reset leaves the stored MD5 of the old password unchanged.
        assertEquals(MD5Util.getMD5String("old-pass"), amy.password);
    }
}
