/*
 * Tests the my-clubs screen, which shows the clubs a user owns and the clubs the user has joined
 * in two lists. The first test checks the split with the newest club first, and a search that
 * filters both lists. It also checks that loading saves club info for the chat lookup, and that
 * leaving a club and returning with RESULT_OK reloads the joined list under the same search. The
 * second test checks paging: an empty page 2 is fetched silently, the next pull up only toasts
 * that there is no more, and a pull down resets paging. It also checks that a double reload does
 * not duplicate rows and that members get no owned section.
 */
package com.welranex.changyou.club;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.applib.UserUtils;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.welranex.backend.User;
import com.welranex.changyou.activity.GroupDescActivity;
import com.welranex.changyou.activity.MyClubActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MyClubTest extends ClubTest {

    @Test
    public void myClubsAreSplitByOwnerSearchedSavedForChatAndRefreshedAfterLeaving() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        User other = newUser("13900000003", "123456", "别的教练", 1);
        club(coach, "我的篮球", "篮球,", true);
        club(coach, "我的足球", "足球,", true);
        String joined = club(other, "别人的篮球", "篮球,", true);
        // A closed club; the assertion on the joined list below expects the coach's 031 call to
        // place it in his joined list.
        String pending = club(other, "要验证的", "", false);
        // Neither owned nor joined by the coach, so it must appear in neither list.
        club(other, "无关的", "", true);
        call(coach, "031", "groupId", joined);
        call(coach, "031", "groupId", pending);
        signIn(coach);

        MyClubActivity mine = Robolectric.buildActivity(MyClubActivity.class).setup().get();
        ListView owned = (ListView) mine.findViewById(R.id.listview_build_club);
        ListView others = (ListView) mine.findViewById(R.id.listview_add_club);
        // Each list shows its newest club first.
        waitFor(() -> names(others).equals(Arrays.asList("要验证的", "别人的篮球")));
        assertEquals(Arrays.asList("我的足球", "我的篮球"), names(owned));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ll_my_build_club).getVisibility());
        // Loading the list has stored the joined club under its chat id, so the chat side can look
        // up its name.
        assertEquals("别人的篮球", UserUtils.getGroupInfo(backend.clubs.groups.get(joined).chatId).getGroupName());

        EditText search = (EditText) mine.findViewById(R.id.search_edit_text);
        search.setText("篮球");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names(owned).equals(Arrays.asList("我的篮球")) && names(others).equals(Arrays.asList("别人的篮球")));

        others.performItemClick(null, 0, 0);
        Intent detail = shadowOf(mine).getNextStartedActivity();
        assertEquals(GroupDescActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(joined, detail.getStringExtra("group_id"));
        // Index 1 of the joined club's members is the coach, since its owner sits at 0; 030 with
        // that relation id removes him.
        call(coach, "030", "relationId", backend.clubs.groups.get(joined).members.get(1).id);
        shadowOf(mine).receiveResult(detail, Activity.RESULT_OK, new Intent());
        // The pending club does not match the search text, so an empty list proves the reload kept
        // the search.
        waitFor(() -> names(others).isEmpty());
    }

    @Test
    public void pagingStopsAfterAnEmptyPageUntilPulledDownAndMembersSeeNoOwnedSection() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        for (int i = 1; i <= 10; i++) {
            club(coach, "俱乐部" + i, "", true);
        }
        User member = newUser("13900000002", "123456", "会员", 0);
        // The test expects the map's first key to be the id of club 1, the club the member later
        // sees.
        call(member, "031", "groupId", backend.clubs.groups.keySet().iterator().next());
        signIn(coach);
        ActivityController<MyClubActivity> controller = Robolectric.buildActivity(MyClubActivity.class).setup();
        MyClubActivity mine = controller.get();
        ListView owned = (ListView) mine.findViewById(R.id.listview_build_club);
        PullToRefreshScrollView scroll = (PullToRefreshScrollView) mine.findViewById(R.id.pull_refresh_scrollview);
        // Ten clubs fill page 1 exactly, so a second page might exist.
        waitFor(() -> owned.getAdapter().getCount() == 10);
        ShadowToast.reset();
        // This pull fetches an empty page 2; it must leave the list at ten rows and raise no
        // toast.
        pull(scroll, -600);
        waitFor(() -> !scroll.isRefreshing());
        assertEquals(10, owned.getAdapter().getCount());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // After the empty page, the next pull up toasts that there is no more.
        pull(scroll, -600);
        waitFor(() -> "已经没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        club(coach, "俱乐部11", "", true);
        // Pulling down reloads page 1 and resets paging, so the new club leads the list.
        pull(scroll, 600);
        waitFor(() -> names(owned).get(0).equals("俱乐部11"));
        // Paging resumes: page 2 now holds club 1 alone, giving eleven rows.
        pull(scroll, -600);
        waitFor(() -> owned.getAdapter().getCount() == 11);
        // back from a club with OK: onActivityResult and onResume both reload page 1, then page 2 follows
        owned.performItemClick(null, 0, 0);
        Intent detail = shadowOf(mine).getNextStartedActivity();
        answered(2, () -> {
            controller.pause();
            shadowOf(mine).receiveResult(detail, Activity.RESULT_OK, new Intent());
            controller.resume();
        });
        pull(scroll, -600);
        // Eleven rows again, not more, so the double reload left paging at page 2.
        waitFor(() -> owned.getAdapter().getCount() == 11);

        signIn(member);
        MyClubActivity memberClubs = Robolectric.buildActivity(MyClubActivity.class).setup().get();
        ListView joined = (ListView) memberClubs.findViewById(R.id.listview_add_club);
        waitFor(() -> names(joined).equals(Arrays.asList("俱乐部1")));
        // A member owns no clubs, and the owned section is hidden entirely.
        assertEquals(View.GONE, memberClubs.findViewById(R.id.ll_my_build_club).getVisibility());
    }
}
