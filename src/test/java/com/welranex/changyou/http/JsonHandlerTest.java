/*
 * Checks how the app reacts when the backend rejects its token. A token the backend never issued
 * brings up ReLoginDialog, whose button opens login on a cleared task and finishes the screen. A
 * token superseded by a later login for the same user starts ConflitActivity instead. Its relogin
 * button does the same, and its cancel button only finishes the screen.
 */
package com.welranex.changyou.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.ConflitActivity;
import com.welranex.changyou.setting.ProfileActivity;
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.utils.PrefConstants;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyou.welcome.LoginActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class JsonHandlerTest extends BackendTest {

    /**
     * NEW_TASK and CLEAR_TASK together, so login replaces the whole back stack.
     */
    private static final int CLEARED_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private static void assertLoginOnClearedTask(Intent intent) {
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Masked so that other flags on the intent do not fail the check.
        assertEquals(CLEARED_TASK, intent.getFlags() & CLEARED_TASK);
    }

    @Test
    public void anUnknownTokenAsksForANewLogin() {
        signIn(newUser("13600000001", "secret", "Amy", 0));
        // Replaces the stored token with one the backend never issued.
        PrefUtils.setPrefString(RuntimeEnvironment.getApplication(), PrefConstants.TOKEN, "unknown");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReLoginDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_dialog_relogin).performClick();
        assertLoginOnClearedTask(shadowOf(profile).getNextStartedActivity());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aTokenReplacedByALoginElsewhereOpensTheConflictScreen() {
        User amy = newUser("13600000002", "secret", "Amy", 0);
        signIn(amy);
        // A second login for the same user supersedes the token the app holds.
        backend.login(amy);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null);
        Intent conflict = shadowOf(profile).getNextStartedActivity();
        assertEquals(ConflitActivity.class.getName(), conflict.getComponent().getClassName());

        ConflitActivity relogin = Robolectric.buildActivity(ConflitActivity.class, conflict).setup().get();
        relogin.findViewById(R.id.tv_dialog_relogin).performClick();
        assertLoginOnClearedTask(shadowOf(relogin).getNextStartedActivity());
        assertTrue(relogin.isFinishing());

        ConflitActivity close = Robolectric.buildActivity(ConflitActivity.class, conflict).setup().get();
        close.findViewById(R.id.tv_dialog_relogin_cancel).performClick();
        // Cancel starts nothing and only closes the screen.
        assertNull(shadowOf(close).getNextStartedActivity());
        assertTrue(close.isFinishing());
    }
}
