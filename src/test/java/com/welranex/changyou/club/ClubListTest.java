/*
 * Drives the club tab of MainActivity against the test backend. A coach creates twelve open clubs,
 * then a member signs in and pages the hot-club list by pulling the scroll view up. The member
 * searches the list by label, by group code and by part of a name, then opens a club not yet
 * joined and joins it through a direct backend call. Returning from club detail with RESULT_OK
 * must reload the list and keep the current search, and a double reload must not duplicate rows.
 * The right-hand layout shows only for the coach.
 */
package com.welranex.changyou.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.welranex.backend.User;
import com.welranex.changyou.activity.GroupDescUnaddActivity;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ClubListTest extends ClubTest {

    @Test
    public void clubTabLoadsPagesSearchesAndOpensAClub() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        // Sized 13 so that ids[i] holds the id of club i; slot 0 stays unused.
        String[] ids = new String[13];
        for (int i = 1; i <= 12; i++) {
            // Only club 3 carries the label that is searched for later; the trailing commas leave
            // empty label entries.
            ids[i] = club(coach, "俱乐部" + i, i == 3 ? "篮球,训练,," : "足球,", true);
        }
        User member = newUser("13900000002", "123456", "会员", 0);
        signIn(member);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        PullToRefreshScrollView scroll = (PullToRefreshScrollView) main.findViewById(R.id.pull_refresh_scrollview_club);
        View tab = scroll;
        // Climbs from the scroll view to the first ancestor that also holds the right-hand layout,
        // so later lookups stay inside this tab.
        while (tab.findViewById(R.id.rl_right_fragment_layout) == null) {
            tab = (View) tab.getParent();
        }
        assertTrue(tab.findViewById(R.id.rl_right_fragment_layout).getVisibility() != View.VISIBLE);
        ListView list = (ListView) tab.findViewById(R.id.listview_hot_club);
        // A page holds ten rows with the newest club first, so club 12 leads and clubs 2 and 1
        // wait for page 2.
        waitFor(() -> list.getAdapter().getCount() == 10);
        assertEquals("俱乐部12", names(list).get(0));

        pull(scroll, -600);
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("俱乐部1", names(list).get(11));
        // Cleared so the wait below can only match a toast raised by this third pull, which finds
        // no further page.
        ShadowToast.reset();
        pull(scroll, -600);
        waitFor(() -> "已经没有更多了".equals(ShadowToast.getTextOfLatestToast()));

        EditText search = (EditText) tab.findViewById(R.id.search_edit_text);
        search.setText("篮球");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(list).equals(Arrays.asList("俱乐部3")));
        // The group code the backend assigned to club 5 finds that club alone.
        search.setText(backend.clubs.groups.get(ids[5]).groupCode);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(list).equals(Arrays.asList("俱乐部5")));
        search.setText("部1");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The name fragment matches clubs 1, 10, 11 and 12, listed newest first.
        waitFor(() -> names(list).equals(Arrays.asList("俱乐部12", "俱乐部11", "俱乐部10", "俱乐部1")));

        // Row 3 of the filtered list is club 1, which the member has not joined, so the unjoined
        // detail screen opens.
        list.performItemClick(null, 3, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupDescUnaddActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ids[1], open.getStringExtra("group_id"));
        call(member, "031", "groupId", ids[1]);
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent());
        // Club 1 now has the coach and the member. Row 3 still showing it with a count of 2 proves
        // the reload kept the search text; otherwise row 3 would be club 9 with a count of 1.
        waitFor(() -> "2".equals(((TextView) list.getAdapter().getView(3, null, list)
                .findViewById(R.id.tv_adapter_group_count)).getText().toString()));
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> list.getAdapter().getCount() == 10);
        pull(scroll, -600);
        waitFor(() -> list.getAdapter().getCount() == 12);
        // back from a club with OK: onActivityResult and onResume both reload page 1, then page 2 follows
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        answered(2, () -> {
            controller.pause();
            shadowOf(main).receiveResult(detail, Activity.RESULT_OK, new Intent());
            controller.resume();
        });
        // Ten rows, not twenty, after the two page-1 reloads.
        assertEquals(10, list.getAdapter().getCount());
        pull(scroll, -600);
        waitFor(() -> list.getAdapter().getCount() == 12);

        signIn(coach);
        MainActivity coachMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh MainActivity under the coach shows the right-hand layout that was hidden from
        // the member above.
        assertEquals(View.VISIBLE, coachMain.findViewById(R.id.rl_right_fragment_layout).getVisibility());
    }
}
