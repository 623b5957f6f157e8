/*
 * Covers friendship flows through the UI against the test backend. A stranger's profile sends a
 * friend request and opens the QR screen. A friend's profile opens chat and deletes the friendship
 * after a confirm dialog. The add-friend screen, reached from the main menu, sends requests by
 * phone number or member code and refuses bad entries with a toast. The friends list shows only
 * friends and opens their profiles. Each test makes users with newUser, links friends on both
 * sides, signs in, then checks started intents with next() and requests in
 * backend.social.messages.
 */
package com.welranex.changyou.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welranex.backend.Social;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.AddFriendActitity;
import com.welranex.changyou.activity.ChatActivity;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.activity.MyFriendsActivity;
import com.welranex.changyou.activity.UserInfoActivity;
import com.welranex.changyou.money.QRActivity;
import com.welranex.changyousports.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends BackendTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent off the shadow's queue and fails unless it targets expected.
     * Successive calls therefore check successive starts, in order.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static UserInfoActivity profile(User user) {
        // A profile screen is chosen solely by the user_code extra.
        Intent intent = new Intent().putExtra("user_code", user.userCode);
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    @Test
    public void aStrangersProfileSendsAFriendRequestAndAFriendsOffersChatAndDeleting() throws Exception {
        User me = newUser("13800000001", "123456", "Me", 0);
        User amy = newUser("13800000002", "123456", "Amy", 1);
        amy.hobby = "跑步";
        amy.sign = "加油";
        signIn(me);
        UserInfoActivity stranger = profile(amy);
        // Waiting on the nickname as well as the "加为好友" button label ensures the profile's data,
        // not just the button state, has loaded.
        waitFor(() -> "加为好友".equals(text(stranger, R.id.tv_join)) && "Amy".equals(text(stranger, R.id.tv_friend_nick_name)));
        assertEquals("13800000002", text(stranger, R.id.tv_friend_real_name));
        assertEquals("加油", text(stranger, R.id.tv_friend_sign));
        assertEquals("跑步", text(stranger, R.id.tv_friend_hobby));
        // Only a friend's profile offers send-message.
        assertEquals(View.GONE, stranger.findViewById(R.id.tv_send_msg).getVisibility());
        stranger.findViewById(R.id.tv_join).performClick();
        waitFor(() -> ShadowToast.showedToast("发送好友申请成功"));
        // The request is the first stored message. Its json holds contentType FRIEND_REQUEST and
        // an extras string that is itself JSON with the sender's userCode, hence the second parse.
        Social.Message request = backend.social.messages.get(0);
        assertEquals(amy, request.to);
        assertEquals(Social.FRIEND_REQUEST, request.json.getString("contentType"));
        assertEquals(me.userCode, new JSONObject(request.json.getString("extras")).getString("userCode"));
        stranger.findViewById(R.id.rl_friend_qr).performClick();
        Intent qr = next(stranger, QRActivity.class);
        // The QR screen receives type "3" as a string extra, together with the profile owner's
        // code.
        assertEquals("3", qr.getStringExtra("type"));
        assertEquals(amy.userCode, qr.getStringExtra("user_code"));

        // The friendship is written straight into both users' lists, and a new profile screen is
        // opened so it loads that state.
        me.friends.add(amy.userCode);
        amy.friends.add(me.userCode);
        UserInfoActivity friend = profile(amy);
        waitFor(() -> "删除好友".equals(text(friend, R.id.tv_join)));
        friend.findViewById(R.id.tv_send_msg).performClick();
        assertEquals(amy.userCode, next(friend, ChatActivity.class).getStringExtra("userId"));
        friend.findViewById(R.id.tv_join).performClick();
        // The deletion is confirmed through the latest dialog, whose confirm view has the id
        // tv_dialog_relogin.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_relogin).performClick();
        waitFor(() -> "删除好友成功".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting must remove the link on both sides.
        assertTrue(me.friends.isEmpty() && amy.friends.isEmpty());
    }

    @Test
    public void theMenuAddsAFriendByPhoneOrMemberCode() {
        User me = newUser("13800000001", "123456", "Me", 0);
        User amy = newUser("13800000002", "123456", "Amy", 0);
        User bob = newUser("13800000003", "123456", "Bob", 0);
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title bar's right side opens a popup menu, reached through the application shadow's
        // latest PopupWindow.
        main.getRightLayout().performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rl_add_roster).performClick();
        Intent intent = next(main, AddFriendActitity.class);
        AddFriendActitity add = Robolectric.buildActivity(AddFriendActitity.class, intent).setup().get();
        EditText entry = (EditText) add.findViewById(R.id.edit_add);
        entry.setText("13800000002");
        add.getRightLayout().performClick();
        waitFor(() -> ShadowToast.showedToast("发送好友申请成功"));
        // Clearing the toast history keeps the next wait from passing on the first request's
        // toast.
        ShadowToast.reset();
        // A member code is accepted in the same field as a phone number.
        entry.setText(bob.userCode);
        add.getRightLayout().performClick();
        waitFor(() -> ShadowToast.showedToast("发送好友申请成功"));
        // Both requests are stored, in the order sent.
        assertEquals(2, backend.social.messages.size());
        assertEquals(amy, backend.social.messages.get(0).to);
        assertEquals(bob, backend.social.messages.get(1).to);
    }

    @Test
    public void aFriendRequestIsRefusedForBlankUnknownSelfOrFriend() {
        User me = newUser("13800000001", "123456", "Me", 0);
        User amy = newUser("13800000002", "123456", "Amy", 0);
        me.friends.add(amy.userCode);
        amy.friends.add(me.userCode);
        signIn(me);
        AddFriendActitity add = Robolectric.buildActivity(AddFriendActitity.class).setup().get();
        EditText entry = (EditText) add.findViewById(R.id.edit_add);
        // Each pair is an entry and the toast it must raise: whitespace only, an unregistered
        // phone, one's own phone, an existing friend's member code.
        String[][] cases = {{"  ", "请输入手机号或者会员号"}, {"13900000000", "用户不存在"},
                {me.phone, "不能添加自己为好友"}, {amy.userCode, "对方已经是您的好友"}};
        for (String[] entered : cases) {
            // Reset every round so the latest toast belongs to this attempt; entered is
            // effectively final, which lets the lambda capture it.
            ShadowToast.reset();
            entry.setText(entered[0]);
            add.getRightLayout().performClick();
            waitFor(() -> entered[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // No refused entry may create a message.
        assertTrue(backend.social.messages.isEmpty());
    }

    @Test
    public void theFriendsRowListsMyFriendsAndARowOpensTheProfile() {
        User me = newUser("13800000001", "123456", "Me", 0);
        User amy = newUser("13800000002", "123456", "Amy", 1);
        // Bob is not a friend, so the list must hold Amy alone.
        newUser("13800000003", "123456", "Bob", 0);
        me.friends.add(amy.userCode);
        amy.friends.add(me.userCode);
        signIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_friends).performClick();
        Intent intent = next(main, MyFriendsActivity.class);
        MyFriendsActivity friends = Robolectric.buildActivity(MyFriendsActivity.class, intent).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.list_view_my_friends);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Row 0's view is built once, then read and passed to performItemClick.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Amy", ((TextView) row.findViewById(R.id.tv_my_friend_nick_name)).getText().toString());
        assertEquals("13800000002", ((TextView) row.findViewById(R.id.tv_my_friend_user_name)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent open = next(friends, UserInfoActivity.class);
        assertEquals(amy.userCode, open.getStringExtra("user_code"));
        // Opening from the friends list marks the profile as a friend's through is_friend.
        assertTrue(open.getBooleanExtra("is_friend", false));
    }
}
