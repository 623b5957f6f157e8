/*
 * Drives the chat screen against the test backend. Me and Amy are made mutual friends, and the
 * chat client is logged in. Amy's profile is opened, and the intent its send-message button starts
 * is replayed into a ChatActivity whose title must become her nickname. Whitespace-only text must
 * add nothing, while real text is listed, clears the input and lands in her conversation. A group
 * is then saved in the local DB and the group cache refreshed, and a group ChatActivity must show
 * its name and record the user as sender.
 */
package com.welranex.changyou.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.applib.DemoDBManager;
import com.easemob.applib.GroupInfo;
import com.easemob.applib.UserUtils;
import com.easemob.chat.EMChatManager;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.ChatActivity;
import com.welranex.changyou.activity.UserInfoActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class ChatTest extends BackendTest {

    /**
     * Reads the title bar's text.
     */
    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Types text and presses send; returns how many messages the list then shows. */
    private static int send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat_content)).setText(text);
        // The count is read right after the click, so it shows only a message the send added
        // synchronously.
        chat.findViewById(R.id.btn_chat_send).performClick();
        return ((ListView) chat.findViewById(R.id.list_view_chat_msg)).getAdapter().getCount();
    }

    @Test
    public void aFriendsChatIsTitledWithTheNickNameAndSendsTypedTextAndAClubChatWithTheGroupName() {
        User me = newUser("13800000071", "123456", "Me", 0);
        User amy = newUser("13800000072", "123456", "Amy", 0);
        me.friends.add(amy.userCode);
        amy.friends.add(me.userCode);
        signIn(me);
        // The callbacks are empty and the result is never checked; the login only has to precede
        // the sends below.
        EMChatManager.getInstance().login(me.userCode, me.password, new EMCallBack() {
            public void onSuccess() {}
            public void onError(int code, String message) {}
            public void onProgress(int progress, String status) {}
        });
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("user_code", amy.userCode)).setup().get();
        // The join button reads "删除好友" once the profile has loaded as a friend's; FriendsTest
        // shows send-message hidden on a stranger's profile.
        waitFor(() -> "删除好友".equals(((TextView) profile.findViewById(R.id.tv_join)).getText().toString()));
        profile.findViewById(R.id.tv_send_msg).performClick();
        // The intent the click recorded is replayed into a new ChatActivity, as the system would
        // have started it.
        Intent intent = shadowOf(profile).getNextStartedActivity();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        waitFor(() -> "Amy".equals(title(chat)));
        assertEquals(0, send(chat, "  "));
        assertEquals(1, send(chat, "你好"));
        assertEquals("", ((EditText) chat.findViewById(R.id.et_chat_content)).getText().toString());
        // A one-to-one conversation is keyed by the friend's user code, and its first message
        // holds the sent text.
        assertEquals("你好", EMChatManager.getInstance().getConversation(amy.userCode).get(0).text);

        GroupInfo group = new GroupInfo();
        group.setGroupId("G71");
        group.setGroupName("晨跑团");
        DemoDBManager.getInstance().saveGroupInfoList(Collections.singletonList(group));
        // Reloads the group cache after the save, so the list it holds includes G71.
        UserUtils.updateGroupInfoList();
        ChatActivity club = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("chatType", 2).putExtra("groupId", "G71")).setup().get();
        assertEquals("晨跑团", title(club));
        assertEquals(1, send(club, "大家好"));
        assertEquals(me.userCode, EMChatManager.getInstance().getConversation("G71").get(0).from);
    }
}
