/*
 * Tests joining a club from the unjoined detail screen. The first test joins an open club that has
 * five labels and a picture. It checks what the screen shows, that the screen reports RESULT_OK to
 * its caller, and that it offers a club QR code. The second test covers a club that needs the
 * owner's consent, a repeated request, the owner's approval through the message calls, and a full
 * club. join() reduces each tap to one string of toast, button text and enabled state, so each
 * outcome is a single assertion.
 */
package com.welranex.changyou.club;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welranex.backend.Social;
import com.welranex.backend.User;
import com.welranex.changyou.activity.GroupDescUnaddActivity;
import com.welranex.changyou.money.QRActivity;
import com.welranex.changyousports.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class JoinClubTest extends ClubTest {

    @Test
    public void joinAnOpenClubFromItsDetailAndShowItsQrCode() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        // The labels come as one comma-separated string. The extra groupImagesFile parameter
        // carries a JSON object with a file name and the Base64 PNG from picture().
        String id = club(coach, "开放俱乐部", "篮球,足球,羽毛球,网球,排球,,", true, "groupImagesFile",
                new JSONObject().put("fileName", "a.png").put("fileContent", picture()).toString());
        signIn(newUser("13900000002", "123456", "会员", 0));
        GroupDescUnaddActivity detail = open(id);
        assertEquals("开放俱乐部", ((TextView) detail.findViewById(R.id.tv_group_unadded_name)).getText().toString());
        assertEquals("教练", ((TextView) detail.findViewById(R.id.tv_group_unadded_owner_name)).getText().toString());
        // The club was created without a description, so the screen shows its placeholder text.
        assertEquals("群主很懒，什么也没有留下。", ((TextView) detail.findViewById(R.id.tv_group_unadded_desc)).getText().toString());
        LinearLayout labels = (LinearLayout) detail.findViewById(R.id.ll_group_unadd_label);
        String[] expected = {"篮球", "足球", "羽毛球", "网球", "排球"};
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, labels.getChildAt(i).getVisibility());
            assertEquals(expected[i], ((TextView) labels.getChildAt(i)).getText().toString());
        }
        // Waits until the uploaded picture, rather than the placeholder, reaches the head image.
        waitForPicture((ImageView) detail.findViewById(R.id.img_group_unadded_head_img));

        // An open club takes the member at once; the button text changes and the button stays
        // disabled.
        assertEquals("加入成功|加入成功|false", join(detail));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(2, backend.clubs.groups.get(id).members.size());

        detail.findViewById(R.id.rl_group_qr_unadd).performClick();
        Intent qr = shadowOf(detail).getNextStartedActivity();
        assertEquals(QRActivity.class.getName(), qr.getComponent().getClassName());
        // Type 2 asks QRActivity for a club code, for the club named by group_id.
        assertEquals("2", qr.getStringExtra("type"));
        assertEquals(id, qr.getStringExtra("group_id"));
        ImageView code = (ImageView) Robolectric.buildActivity(QRActivity.class, qr).setup().get().findViewById(R.id.img_qr);
        waitFor(() -> code.getVisibility() == View.VISIBLE && code.getDrawable() != null);
    }

    @Test
    public void joinAnswersWaitingMemberAndFull() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        String closed = club(coach, "验证俱乐部", "", false);
        // The extra maxUsers is appended after the default of 500. The test expects this club to
        // be full with its owner alone, so the later value is the one that counts.
        String full = club(coach, "满员俱乐部", "", true, "maxUsers", "1");
        User member = newUser("13900000002", "123456", "会员", 0);
        signIn(member);

        assertEquals("申请加入消息成功，等待群主同意|等待群主同意|false", join(open(closed)));
        // A second request gets the same answer, yet the owner receives only one message below.
        assertEquals("申请加入消息成功，等待群主同意|等待群主同意|false", join(open(closed)));
        // Reads page 1 of the owner's messages, ten rows per page.
        JSONArray messages = call(coach, "036", "page", "1", "rows", "10").getJSONObject("data").getJSONArray("rows");
        assertEquals(1, messages.length());
        JSONObject request = messages.getJSONObject(0);
        assertEquals(Social.JOIN_REQUEST, request.getString("contentType"));
        assertEquals(1, backend.clubs.groups.get(closed).members.size());

        // Sends the request's own contentType, extras and msgId back with confirmResult 1 to
        // approve it.
        call(coach, "038", "contentType", request.getString("contentType"), "extras", request.getString("extras"),
                "msgId", request.getString("msgId"), "confirmResult", "1");
        assertEquals(2, backend.clubs.groups.get(closed).members.size());
        assertEquals("已经加入|已经加入|false", join(open(closed)));
        // A full club refuses the member; the button returns to the apply text and is enabled
        // again for another try.
        assertEquals("加入失败|申请加入|true", join(open(full)));
    }

    private static GroupDescUnaddActivity open(String id) {
        GroupDescUnaddActivity detail = Robolectric.buildActivity(GroupDescUnaddActivity.class,
                new Intent().putExtra("group_id", id)).setup().get();
        // Waiting for the join button's listener ensures the detail has loaded before join() taps
        // it.
        waitFor(() -> detail.findViewById(R.id.tv_add_group_unadded).hasOnClickListeners());
        return detail;
    }

    /** Taps join; the toast, the button's text and whether it is enabled again. */
    private static String join(GroupDescUnaddActivity detail) {
        TextView join = (TextView) detail.findViewById(R.id.tv_add_group_unadded);
        // Cleared so the wait below matches only the toast this tap raises.
        ShadowToast.reset();
        join.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // For example, an open club gives its success toast, then the new button text, then false.
        return ShadowToast.getTextOfLatestToast() + "|" + join.getText() + "|" + join.isEnabled();
    }
}
