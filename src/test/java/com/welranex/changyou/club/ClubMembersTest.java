/*
 * Checks a club's member list from both sides. The owner opens it from the joined-club detail and
 * sees each member with a join time. He opens a member's profile and removes a member by swiping
 * the row and confirming, while the delete button on his own row only answers with a toast. A
 * plain member who reopens the list gets no swipe menu at all. swipeLeft feeds a left drag to the
 * list and hands back the row's second child, which is where the menu button sits.
 */
package com.welranex.changyou.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welranex.backend.Clubs;
import com.welranex.backend.User;
import com.welranex.changyou.activity.GroupDescActivity;
import com.welranex.changyou.activity.GroupUsersActivtiy;
import com.welranex.changyou.activity.UserInfoActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ClubMembersTest extends ClubTest {

    @Test
    public void ownerSeesMembersOpensOneAndRemovesAMemberButNotHimselfWhileMembersCannot() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        String id = club(coach, "篮球俱乐部", "", true);
        User member = newUser("13900000002", "123456", "会员", 0);
        call(member, "031", "groupId", id);
        User fan = newUser("13900000003", "123456", "球友", 0);
        call(fan, "031", "groupId", id);
        // Index 1 is the first joiner, the member, because the owner sits at index 0.
        Clubs.Member joined = backend.clubs.groups.get(id).members.get(1);
        signIn(coach);

        GroupDescActivity detail = Robolectric.buildActivity(GroupDescActivity.class,
                new Intent().putExtra("group_id", id)).setup().get();
        detail.findViewById(R.id.rl_goto_group_users).performClick();
        Intent users = shadowOf(detail).getNextStartedActivity();
        assertEquals(id, users.getStringExtra("group_id"));
        GroupUsersActivtiy members = Robolectric.buildActivity(GroupUsersActivtiy.class, users).setup().get();
        ListView list = (ListView) members.findViewById(R.id.list_view_group_users);
        // Three rows: the owner, then the two joiners in joining order.
        waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("会员", ((TextView) row.findViewById(R.id.tv_adapter_group_user_name)).getText().toString());
        assertEquals("入群时间：" + joined.joinTime, ((TextView) row.findViewById(R.id.tv_adapter_jion_time)).getText().toString());

        list.performItemClick(null, 1, 0);
        Intent info = shadowOf(members).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(member.userCode, info.getStringExtra("user_code"));

        // Row 0 is the owner himself, so deleting it must be refused.
        swipeLeft(list, 0).performClick();
        assertEquals("群主不能删除自己", ShadowToast.getTextOfLatestToast());
        swipeLeft(list, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_relogin).performClick();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Both the adapter and the backend drop to two, so the removal reached the backend as well
        // as the list.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, backend.clubs.groups.get(id).members.size());

        signIn(fan);
        ListView seen = (ListView) Robolectric.buildActivity(GroupUsersActivtiy.class, users).setup().get()
                .findViewById(R.id.list_view_group_users);
        waitFor(() -> seen.getAdapter().getCount() == 2);
        // For a non-owner the row has no second child, so swipeLeft returns null.
        assertNull(swipeLeft(seen, 0));
    }

    /** Swipes the row at position to the left; returns its first menu button (null when the row has no menu). */
    private static View swipeLeft(ListView list, int position) {
        // Runs pending work on the main looper so the rows exist and have their positions.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible children, hence the offset by the first visible position.
        ViewGroup row = (ViewGroup) list.getChildAt(position - list.getFirstVisiblePosition());
        // Starts at 80% of the width so the drag has room to travel left, at the row's vertical
        // centre.
        float x = list.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves 100 and then 200 pixels left within 20 ms; the test expects this horizontal swipe
        // to open the row's menu.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x - 200, y, 0));
        View button = row.getChildAt(1);
        // When a menu exists, it must be visible after the swipe.
        assertTrue(button == null || button.getVisibility() == View.VISIBLE);
        return button;
    }
}
