/*
 * Builds clubs through BuildGroupActivity under Robolectric as a signed-in user and checks what
 * the backend stored. The first test adds labels through the grid's add cell and dialog, checks
 * the name rule, turns the toggle on and picks a gallery picture. It then follows the success
 * intent to MyClubActivity. The second test checks that cleaned labels can come out empty, that
 * the list stops at five, the join state without the toggle, and two direct backend requests.
 * addLabel and labels read and change the grid only through its adapter and the label dialog.
 */
package com.welranex.changyou.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welranex.backend.Clubs;
import com.welranex.backend.User;
import com.welranex.changyou.activity.BuildGroupActivity;
import com.welranex.changyou.activity.MyClubActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuildClubTest extends ClubTest {

    @Test
    public void coachBuildsAnOpenClubWithLabelsAndAvatar() throws Exception {
        // User type 1 is what these tests use for a coach, and 0 for a member.
        signIn(newUser("13900000001", "123456", "教练", 1));
        BuildGroupActivity build = Robolectric.buildActivity(BuildGroupActivity.class).setup().get();
        GridView grid = (GridView) build.findViewById(R.id.gridview_label);
        addLabel(grid, "篮球");
        // The label's spaces and punctuation are removed, so " 足,球! " shows as "足球".
        addLabel(grid, " 足,球! ");
        assertEquals(Arrays.asList("篮球", "足球"), labels(grid));
        // Tapping a label cell removes it: removing position 0 drops "篮球".
        grid.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("足球"), labels(grid));

        EditText name = (EditText) build.findViewById(R.id.et_build_group_name);
        View submit = build.getRightLayout();
        name.setText("周");
        submit.performClick();
        // A one-character name is refused locally with a toast, so the backend has no group yet.
        assertEquals("俱乐部名称为2～10个字", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.clubs.groups.isEmpty());

        name.setText("周末 足球!");
        build.findViewById(R.id.tog_btn_identify).performClick();
        build.findViewById(R.id.img_upload_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_gallery).performClick();
        Intent pick = shadowOf(build).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result is delivered directly with a URI that has nothing to read, and no picture
        // should be taken from it. The real pick follows through receiveResult.
        build.onActivityResult(BuildGroupActivity.RESULT_GALLERY_ACTIVITY, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://unknown/1"))); // nothing to read: no picture
        shadowOf(build).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPicture()));
        submit.performClick();
        // The submit view is disabled right after the tap, while the request is still running.
        assertFalse(submit.isEnabled());
        // Idles the main looper until the backend's reply has been handled and the activity
        // finishes.
        waitFor(build::isFinishing);
        assertEquals("群创建成功", ShadowToast.getTextOfLatestToast());

        Clubs.Group club = backend.clubs.groups.values().iterator().next();
        // "周末 足球!" is stored as "周末足球" once its space and punctuation are removed.
        assertEquals("周末足球", club.groupName);
        // The one remaining label is followed by two commas in the stored key.
        assertEquals("足球,,", club.groupKey);
        // With tog_btn_identify tapped, joinState is "1". The second test leaves it off and gets
        // "0".
        assertEquals("1", club.joinState);
        // The picked picture was uploaded, and the backend holds non-empty bytes under the club's
        // groupImages key.
        assertTrue(backend.files.get(club.groupImages).length > 0);
        // The intent the activity started on success is used to open MyClubActivity.
        Intent next = shadowOf(build).getNextStartedActivity();
        MyClubActivity mine = Robolectric.buildActivity(MyClubActivity.class, next).setup().get();
        ListView owned = (ListView) mine.findViewById(R.id.listview_build_club);
        waitFor(() -> names(owned).equals(Arrays.asList("周末足球")));
    }

    @Test
    public void labelsStopAtFiveAndClubsNeedApprovalUnlessToggledAndOnlyCoachesBuild() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        signIn(coach);
        BuildGroupActivity build = Robolectric.buildActivity(BuildGroupActivity.class).setup().get();
        GridView grid = (GridView) build.findViewById(R.id.gridview_label);
        // "!!!" is empty once cleaned, so no label is added.
        addLabel(grid, "!!!");
        assertTrue(labels(grid).isEmpty());
        for (String label : new String[] {"一", "二", "三", "四", "五"}) {
            addLabel(grid, label);
        }
        assertEquals(Arrays.asList("一", "二", "三", "四", "五"), labels(grid));
        // With five labels the add cell sits at position 5, and its image is hidden.
        View addCell = grid.getAdapter().getView(5, null, grid);
        assertTrue(addCell.findViewById(R.id.adapter_label_img).getVisibility() != View.VISIBLE);
        // Tapping the add cell now adds nothing: the count stays at 6, five labels and the add
        // cell.
        grid.performItemClick(null, 5, 0);
        assertEquals(6, grid.getAdapter().getCount());

        ((EditText) build.findViewById(R.id.et_build_group_name)).setText("五标签");
        build.getRightLayout().performClick();
        waitFor(build::isFinishing);
        Clubs.Group club = backend.clubs.groups.values().iterator().next();
        // All five labels are joined by commas, and two more commas follow them.
        assertEquals("一,二,三,四,五,,", club.groupKey);
        assertEquals("0", club.joinState);

        // The coach's 028 request for page 1 with 10 rows returns one row.
        assertEquals(1, call(coach, "028", "page", "1", "rows", "10").getJSONObject("data").getJSONArray("rows").length());
        User member = newUser("13900000002", "123456", "会员", 0);
        // The 012 request is refused on the backend for a member, so the rule holds beyond the
        // app's screen.
        assertEquals("只有教练可以创建俱乐部", call(member, "012", "groupName", "会员俱乐部").getString("msg"));
    }

    /** Taps the add cell, types the label into the dialog and confirms. */
    private static void addLabel(GridView grid, String label) {
        // The add cell is always the adapter's last position, count - 1.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_label)).setText(label);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the dialog's confirm has taken effect before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The labels the grid shows (every visible cell but the add cell). */
    private static List<String> labels(GridView grid) {
        List<String> labels = new ArrayList<>();
        // Reads positions up to count - 1, so the add cell is never read, and never more than
        // five. For example, with two labels the count is 3 and positions 0 and 1 are read.
        for (int i = 0; i < Math.min(5, grid.getAdapter().getCount() - 1); i++) {
            labels.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.adapter_label_tv)).getText().toString());
        }
        return labels;
    }
}
