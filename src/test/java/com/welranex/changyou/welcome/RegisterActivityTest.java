/*
 * Robolectric tests for RegisterActivity against the in-memory backend. Registration refuses empty
 * fields in order, filters the nickname and writes it back, sends an SMS code while the code
 * button counts down on the main looper's clock, and stores the user only when the code matches. A
 * registered phone gets no code and frees the code button at once.
 */
package com.welranex.changyou.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class RegisterActivityTest extends BackendTest {

    private static final String PHONE = "13900000001";

    @Test
    public void registerWithTheSmsCodeCountdownAndFilteredNickname() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_goto_register).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), open.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, open).setup().get();
        EditText phone = (EditText) register.findViewById(R.id.et_register_phone);
        EditText code = (EditText) register.findViewById(R.id.et_register_code);
        EditText password = (EditText) register.findViewById(R.id.et_register_password);
        EditText nick = (EditText) register.findViewById(R.id.et_register_title_alias);
        Button codeButton = (Button) register.findViewById(R.id.btn_register_code);

        // empty fields are refused in field order; the nickname is filtered and written back
        String[] refusals = {"必须输入手机号", "必须输入验证码", "必须输入密码", "必须自定义一个昵称"};
        EditText[] fields = {phone, code, password};
        String[] values = {PHONE, "123456", "pass1"};
        nick.setText(" #@! ");
        // Each click fails on the first empty field and then fills it, so click i is refused for
        // field i; the fourth fails on the nickname because " #@! " filters to empty.
        for (int i = 0; i < 4; i++) {
            register.findViewById(R.id.btn_register).performClick();
            assertEquals(refusals[i], ShadowToast.getTextOfLatestToast());
            if (i < 3) {
                fields[i].setText(values[i]);
            }
        }
        assertEquals("", nick.getText().toString());

        // 003 sends a code; the button counts down from 60 s
        codeButton.performClick();
        waitFor(() -> backend.smsCodes.containsKey(PHONE));
        assertFalse(codeButton.isEnabled());
        // Idling the main looper 60 s runs the countdown to its end without real waiting.
        assertEquals("60秒", codeButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(codeButton.isEnabled());
        assertEquals("重新获取", codeButton.getText().toString());

        // a wrong code is refused with the server's message
        String sent = backend.smsCodes.get(PHONE);
        // Picks a code that differs from the sent one: 111111 if the sent code is 000000, else
        // 000000.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        nick.setText("Tom @ 2!");
        register.findViewById(R.id.btn_register).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // Spaces, @ and ! are removed, so "Tom @ 2!" becomes "Tom2", written back even though this
        // registration is refused.
        assertEquals("Tom2", nick.getText().toString());
        assertNull(backend.userByPhoneOrCode(PHONE));

        // the right code registers the MD5 of the password, the nickname and the chosen sex
        code.setText(sent);
        // The choice made here is stored as sex 0.
        register.findViewById(R.id.rl_woman).performClick();
        register.findViewById(R.id.btn_register).performClick();
        waitFor(() -> backend.userByPhoneOrCode(PHONE) != null);
        User user = backend.userByPhoneOrCode(PHONE);
        assertEquals(MD5Util.getMD5String("pass1"), user.password);
        assertEquals("Tom2", user.nickName);
        assertEquals(0, user.sex);
        assertEquals(0, user.userType);
        waitFor(() -> "注册成功，即将自动跳转到登录".equals(ShadowToast.getTextOfLatestToast()));
        // The jump to login is delayed; idling 2 s lets it run and finish the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(register.isFinishing());

        // "用户协议" opens the agreement page
        register.findViewById(R.id.tv_protocol).performClick();
        Intent agreement = shadowOf(register).getNextStartedActivity();
        assertEquals(ProtocalActivity.class.getName(), agreement.getComponent().getClassName());
        ProtocalActivity protocol = Robolectric.buildActivity(ProtocalActivity.class, agreement).setup().get();
        WebView page = (WebView) protocol.findViewById(R.id.web_protocol);
        // The agreement is loaded from the app's local assets.
        assertEquals("file:///android_asset/cyxy.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aRegisteredPhoneGetsNoCodeAndTheButtonIsFreedAtOnce() {
        newUser(PHONE, "secret", "Amy", 0);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_register_phone)).setText(PHONE);
        Button codeButton = (Button) register.findViewById(R.id.btn_register_code);
        codeButton.performClick();
        waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
        // Refused before any code is stored, the button is freed with its retry text and no
        // countdown.
        assertTrue(codeButton.isEnabled());
        assertEquals("重新获取", codeButton.getText().toString());
        assertTrue(backend.smsCodes.isEmpty());
    }
}
