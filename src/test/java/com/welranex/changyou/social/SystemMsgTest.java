/*
 * Robolectric tests for the system-message list. Each test seeds the in-memory backend through
 * backend.social.fileMessage, then opens SystemMsgActivity as a signed-in user with open, and
 * reads rows back from the message adapter. The helpers share the list and adapter fields that
 * open sets, so row, pullUp and answer work only after an open call, and each later open repoints
 * them. Answering clicks a row button and waits until a freshly rendered row shows the result,
 * after which the test checks the backend state the answer changed.
 */
package com.welranex.changyou.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welranex.backend.Clubs;
import com.welranex.backend.Social;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.SystemMsgActivity;
import com.welranex.changyou.activity.UserInfoActivity;
import com.welranex.changyou.adapter.MsgAdapter;
import com.welranex.changyou.entity.MsgEntity;
import com.welranex.changyousports.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class SystemMsgTest extends BackendTest {

    /**
     * Set by open and read by row, pullUp and answer; a second open in the same test points them
     * at the new activity.
     */
    private PullToRefreshListView list;
    private ListAdapter adapter;

    /** Opens the system messages as user and waits for count rows. */
    private SystemMsgActivity open(User user, int count) {
        signIn(user);
        SystemMsgActivity activity = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
        list = (PullToRefreshListView) activity.findViewById(R.id.list_view_msg);
        // The ListView wraps the message adapter in a HeaderViewListAdapter for the
        // pull-to-refresh header, so the wrapped adapter is taken to count and render message rows
        // only.
        adapter = ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
        // The list fills after the backend replies, so the count is polled until it equals count
        // rather than read once.
        waitFor(() -> adapter.getCount() == count);
        return activity;
    }

    private View row(int position) {
        // Passing no convertView renders a new view each call, so a row read after an answer shows
        // the adapter's current data.
        return adapter.getView(position, null, list.getRefreshableView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void pullUp() {
        // Calls the list's private pull-up listener by reflection, as if the user pulled past the
        // bottom to load the next page; the field name must match the library's field.
        ReflectionHelpers.<PullToRefreshBase.OnRefreshListener2<ListView>>getField(list, "mOnRefreshListener2")
                .onPullUpToRefresh(list);
    }

    /** Answers the message in row position with its first (accept) or second (refuse) button. */
    private void answer(int position, boolean accept, String shown) {
        row(position).findViewById(accept ? R.id.btn_msg_1 : R.id.btn_msg_2).performClick();
        // An answered message shows its result on the second button, e.g. 已同意 or 已拒绝, so that text
        // marks the answer as done.
        waitFor(() -> shown.equals(text(row(position), R.id.btn_msg_2)));
        // After answering, the result button is disabled and the first button hidden, so this row
        // offers no second answer.
        assertFalse(row(position).findViewById(R.id.btn_msg_2).isEnabled());
        assertEquals(View.GONE, row(position).findViewById(R.id.btn_msg_1).getVisibility());
    }

    @Test
    public void messagesLoadTenAPageAndAcceptingAFriendRequestMakesFriends() {
        User me = newUser("13800000001", "123456", "Me", 0);
        User amy = newUser("13800000002", "123456", "Amy", 0);
        // Eleven top-ups plus the friend request filed below make 12 messages: a first page of 10
        // and a second page of 2.
        for (int i = 1; i <= 11; i++) {
            backend.social.fileMessage(me, "3", "充值" + i + "元成功", "{}", "");
        }
        signIn(amy);
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("user_code", me.userCode)).setup().get();
        waitFor(() -> "加为好友".equals(text(profile.getWindow().getDecorView(), R.id.tv_join)));
        profile.findViewById(R.id.tv_join).performClick();
        // The profile click files the friend request on the backend as the 12th message.
        waitFor(() -> backend.social.messages.size() == 12);
        // Only the first page of 10 arrives, newest first: the friend request is row 0 and the
        // newest top-up, 充值11, is row 1.
        open(me, 10);
        View request = row(0);
        assertEquals("好友通知", text(request, R.id.tv_msg_target));
        assertEquals("Amy请求添加您为好友", text(request, R.id.tv_msg_content));
        assertTrue(text(request, R.id.tv_msg_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("同意", text(request, R.id.btn_msg_1));
        assertEquals("拒绝", text(request, R.id.btn_msg_2));
        assertEquals("充值11元成功", text(row(1), R.id.tv_msg_content));
        assertEquals(View.GONE, row(1).findViewById(R.id.btn_msg_2).getVisibility());

        // Pulling up appends the 2 remaining messages, 10 + 2 = 12, with the oldest top-up,
        // 充值1元成功, last at row 11.
        pullUp();
        waitFor(() -> adapter.getCount() == 12);
        assertEquals("充值1元成功", text(row(11), R.id.tv_msg_content));
        // No third page exists, so the list reports by toast that nothing more is left.
        pullUp();
        assertEquals("已经没有更多了", ShadowToast.getTextOfLatestToast());

        answer(0, true, "已同意");
        // Accepting records the friendship on both users, not only on the one who answered.
        assertTrue(me.friends.contains(amy.userCode) && amy.friends.contains(me.userCode));
    }

    @Test
    public void joinRequestsAndInvitationsAreCarriedOutOnceAndRefusalsChangeNothing() throws Exception {
        User owner = newUser("13800000001", "123456", "Owner", 1);
        User ann = newUser("13800000002", "123456", "Ann", 0);
        User ben = newUser("13800000003", "123456", "Ben", 0);
        User cat = newUser("13800000004", "123456", "Cat", 0);
        // The club goes straight into the backend so the join requests and the invitation can name
        // it by groupId.
        Clubs.Group club = new Clubs.Group();
        club.id = "77";
        club.owner = owner.userCode;
        club.maxUsers = 10;
        club.joinState = "0";
        backend.clubs.groups.put(club.id, club);
        // Every message carries the group id; join requests add the applicant's userCode so
        // accepting knows whom to admit.
        String extras = new JSONObject().put("groupId", club.id).toString();
        for (User applicant : new User[] {ann, ben}) {
            club.applicants.add(applicant.userCode);
            backend.social.fileMessage(owner, Social.JOIN_REQUEST, applicant.nickName + "申请加入",
                    new JSONObject(extras).put("userCode", applicant.userCode).toString(), "", "同意", "拒绝");
        }
        backend.social.fileMessage(cat, Social.INVITATION, "Owner邀请你加入", extras, "", "同意", "拒绝");

        // The owner sees only the 2 join requests; Cat's invitation is filed to Cat.
        open(owner, 2);
        assertEquals("群组审核通知", text(row(0), R.id.tv_msg_target));
        // A second activity loaded now keeps both requests unanswered, so it can resend an answer
        // after they are handled.
        SystemMsgActivity stale = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
        // Newest first puts Ben's request at row 0 and Ann's at row 1, so refusing row 0 and
        // accepting row 1 admits only Ann, and both leave the applicant list.
        answer(0, false, "已拒绝");
        answer(1, true, "已同意");
        assertEquals(1, club.members.size());
        assertEquals(ann, club.members.get(0).user);
        assertTrue(club.applicants.isEmpty());

        // the same message answered again (from a list loaded before) is refused
        PullToRefreshListView staleList = (PullToRefreshListView) stale.findViewById(R.id.list_view_msg);
        ListAdapter staleAdapter = ((HeaderViewListAdapter) staleList.getRefreshableView().getAdapter()).getWrappedAdapter();
        waitFor(() -> staleAdapter.getCount() == 2);
        // Accepting Ann's request again from the stale list reaches a message the backend already
        // handled; it replies 消息已处理 and membership stays at 1.
        staleAdapter.getView(1, null, staleList).findViewById(R.id.btn_msg_1).performClick();
        waitFor(() -> "消息已处理".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, club.members.size());

        open(cat, 1);
        assertEquals("群组通知", text(row(0), R.id.tv_msg_target));
        // Accepting the invitation adds Cat as the second member after Ann.
        answer(0, true, "已同意");
        assertEquals(cat, club.members.get(1).user);
    }

    @Test
    public void eachTypeHasItsLabelAndUpToTwoOperationButtons() {
        // Labels for contentType 0 to 14 by index; type 14 and the extra type x both expect an
        // empty label.
        String[] labels = {"群组通知", "群组通知", "群组通知", "充值成功通知", "付款成功通知", "群组通知", "分帐记录通知",
                "群组通知", "教练认证通知", "用户状态通知", "群组审核通知", "好友通知", "好友通知", "商品秒杀提醒", ""};
        // ops1 is one operation already answered and disabled; ops2 offers accept and refuse.
        String ops1 = "[{operationName:'已同意',enable:false,confirmResult:'1'}]";
        String ops2 = "[{operationName:'同意',enable:true,confirmResult:'1'},{operationName:'拒绝',enable:true,confirmResult:'0'}]";
        StringBuilder json = new StringBuilder("[");
        for (int type = 0; type < labels.length; type++) {
            // type % 3 picks the operations: 0 none, 1 ops1, 2 ops2; e.g. type 10 gives 10 % 3 =
            // 1, so ops1.
            json.append("{contentType:'").append(type).append("',operations:").append(type % 3 == 0 ? "[]" : type % 3 == 1 ? ops1 : ops2).append("},");
        }
        json.append("{contentType:'x',operations:[]}]");
        List<MsgEntity> messages = new Gson().fromJson(json.toString(), new TypeToken<List<MsgEntity>>() {
        }.getType());
        // The activity only supplies a Context; the new user has no messages, so open waits for 0
        // rows.
        SystemMsgActivity activity = open(newUser("13800000001", "123456", "Me", 0), 0);
        MsgAdapter msgAdapter = new MsgAdapter(activity, messages);
        // Running to labels.length inclusive reaches the extra x entry at index 15.
        for (int type = 0; type <= labels.length; type++) {
            View row = msgAdapter.getView(type, null, null);
            assertEquals(type < labels.length ? labels[type] : "", text(row, R.id.tv_msg_target));
            Button first = (Button) row.findViewById(R.id.btn_msg_1);
            Button second = (Button) row.findViewById(R.id.btn_msg_2);
            int ops = type == labels.length ? 0 : type % 3;
            // Two operations show both buttons; one operation shows only the second button,
            // carrying that operation's text; none hides both.
            assertEquals(ops == 2, first.getVisibility() == View.VISIBLE);
            assertEquals(ops > 0, second.getVisibility() == View.VISIBLE);
            if (ops == 1) {
                assertEquals("已同意", second.getText().toString());
                assertFalse(second.isEnabled());
            } else if (ops == 2) {
                assertEquals("同意", first.getText().toString());
                assertEquals("拒绝", second.getText().toString());
                assertTrue(first.isEnabled() && second.isEnabled());
            }
        }
    }
}
