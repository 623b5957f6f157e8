/*
 * Tests the club detail screen, GroupDescActivity, for a member, for a pending applicant and for
 * the owner. Clubs, users and joins are set up on the backend first, and the user is signed in
 * before open builds the screen. The member test checks the counts, avatars, labels and names. It
 * then sets the club as main, sends an invite that the friend receives, checks the chat and QR
 * intents, and leaves. The second test checks the waiting state and a failed invite, then disbands
 * the club. confirm taps the leave/disband button and confirms in its dialog.
 */
package com.welranex.changyou.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welranex.backend.Social;
import com.welranex.backend.User;
import com.welranex.changyou.activity.ChatActivity;
import com.welranex.changyou.activity.GroupDescActivity;
import com.welranex.changyou.money.QRActivity;
import com.welranex.changyousports.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ClubDetailTest extends ClubTest {

    @Test
    public void memberSeesTheClubSetsItMainInvitesChatsAndLeaves() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        String id = club(coach, "篮球俱乐部", "篮球,周末,", true);
        User member = newUser("13900000002", "123456", "会员", 0);
        call(member, "031", "groupId", id);
        // Five more users, phones ending 3 to 7, join the club. With the coach and the member that
        // makes 7, hence "7人".
        for (int i = 3; i <= 7; i++) {
            call(newUser("1390000000" + i, "123456", "球友" + i, 0), "031", "groupId", id);
        }
        User friend = newUser("13900000009", "123456", "朋友", 0);
        signIn(member);

        GroupDescActivity detail = open(id);
        assertEquals("7人", text(detail, R.id.tv_group_user_count));
        LinearLayout avatars = (LinearLayout) detail.findViewById(R.id.group_users_layout);
        // The first five avatar slots are all visible.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, avatars.getChildAt(i).getVisibility());
        }
        LinearLayout labels = (LinearLayout) detail.findViewById(R.id.ll_group_label);
        // With the labels "篮球,周末,", the second child shows the second label.
        assertEquals("周末", ((TextView) labels.getChildAt(1)).getText().toString());
        assertEquals("会员", text(detail, R.id.tv_my_group_name));
        assertEquals("教练", text(detail, R.id.tv_my_group_owner));

        ToggleButton main = (ToggleButton) detail.findViewById(R.id.tog_btn_main_group);
        // The club is not the member's main group at first. After the toggle's success toast, a
        // newly opened detail shows it checked.
        assertFalse(main.isChecked());
        main.performClick();
        waitFor(() -> "设置主群成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((ToggleButton) open(id).findViewById(R.id.tog_btn_main_group)).isChecked());

        detail.findViewById(R.id.img_invite).performClick();
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) invite.findViewById(R.id.dialog_edit_content)).setText(friend.phone);
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "发送邀请成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject message = call(friend, "036", "page", "1", "rows", "10").getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals(Social.INVITATION, message.getString("contentType"));
        assertEquals(id, new JSONObject(message.getString("extras")).getString("groupId"));

        detail.findViewById(R.id.tv_send_msg).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens with chatType 2, and its groupId extra is the club's chatId, not the club
        // id.
        assertEquals(2, chat.getIntExtra("chatType", 0));
        assertEquals(backend.clubs.groups.get(id).chatId, chat.getStringExtra("groupId"));
        detail.findViewById(R.id.rl_group_qr).performClick();
        Intent qr = shadowOf(detail).getNextStartedActivity();
        assertEquals(QRActivity.class.getName(), qr.getComponent().getClassName());
        // The QR screen gets type "2" as a string extra, along with the club id.
        assertEquals("2", qr.getStringExtra("type"));
        assertEquals(id, qr.getStringExtra("group_id"));

        // For a member the button reads "退出该群". Confirming leaves the club, so the member count on
        // the backend drops from 7 to 6.
        assertEquals("退出该群", confirm(detail));
        waitFor(detail::isFinishing);
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
        // The detail finishes with RESULT_OK after leaving, and after disbanding too.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(6, backend.clubs.groups.get(id).members.size());
    }

    @Test
    public void ownerDisbandsAndAPendingUserWaits() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        // The club is built with false as the last argument. The assertions below show that an
        // applicant's 031 then waits for the owner's approval.
        String id = club(coach, "验证俱乐部", "", false);
        User applicant = newUser("13900000002", "123456", "会员", 0);
        call(applicant, "031", "groupId", id);
        signIn(applicant);
        GroupDescActivity waiting = open(id);
        assertEquals("等待群主审批同意", text(waiting, R.id.tv_join_out_group));
        // While waiting, the join/leave button is disabled and the send-message view is gone.
        assertFalse(waiting.findViewById(R.id.tv_join_out_group).isEnabled());
        assertEquals(View.GONE, waiting.findViewById(R.id.tv_send_msg).getVisibility());

        signIn(coach);
        GroupDescActivity detail = open(id);
        detail.findViewById(R.id.img_invite).performClick();
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) invite.findViewById(R.id.dialog_edit_content)).setText("13999999999");
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "发送邀请失败".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("解散该群", confirm(detail));
        waitFor(detail::isFinishing);
        assertEquals("解散群成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // Disbanding removes the group from the backend.
        assertNull(backend.clubs.groups.get(id));
    }

    /**
     * Opens the detail and waits until the join/leave button has a click listener or is disabled.
     * The second condition lets the pending applicant's screen, where the button is disabled,
     * count as ready.
     */
    private static GroupDescActivity open(String id) {
        GroupDescActivity detail = Robolectric.buildActivity(GroupDescActivity.class,
                new Intent().putExtra("group_id", id)).setup().get();
        waitFor(() -> detail.findViewById(R.id.tv_join_out_group).hasOnClickListeners()
                || !detail.findViewById(R.id.tv_join_out_group).isEnabled());
        return detail;
    }

    /** Taps the leave/disband button and confirms; returns the button's text. */
    private static String confirm(GroupDescActivity detail) {
        // The button's text is read before the tap.
        String text = text(detail, R.id.tv_join_out_group);
        detail.findViewById(R.id.tv_join_out_group).performClick();
        // tv_dialog_relogin is the dialog's confirm view. Idling the main looper runs its click
        // before the caller waits.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_relogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
