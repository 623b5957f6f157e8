/*
 * Tests activity creation from a club's detail screen under Robolectric. In the first test the
 * owner taps the empty activity row to reach BuildActyActivity. There each missing field is
 * refused in turn, times are chosen in a popup picker, and pictures come from the gallery. The
 * test then checks the stored activity, GroupDescActivity's summary and two web pages. In the
 * second test a member who joined gets no builder and an empty activity page. The helpers open
 * screens, type text, pick times and pictures, and fetch web view pages from the backend.
 */
package com.welranex.changyou.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welranex.backend.Clubs;
import com.welranex.backend.User;
import com.welranex.changyou.activity.BuildActyActivity;
import com.welranex.changyou.activity.GroupActyActivity;
import com.welranex.changyou.activity.GroupDescActivity;
import com.welranex.changyou.activity.MyActyActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

public class ClubActivityTest extends ClubTest {

    @Test
    public void ownerCreatesAnActivityThatTheClubAndTheActivityPagesShow() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        // The club is built on the backend before anyone signs in, and club returns its id for the
        // screens below.
        String id = club(coach, "篮球俱乐部", "", true);
        signIn(coach);
        GroupDescActivity detail = open(id);
        detail.findViewById(R.id.rl_no_acty).performClick();
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(BuildActyActivity.class.getName(), next.getComponent().getClassName());
        BuildActyActivity build = Robolectric.buildActivity(BuildActyActivity.class, next).setup().get();

        // The builder checks its fields in a fixed order: title, start, end, address, price, head
        // count, content. Each submitRefused expects the toast for the next empty one, so the
        // order of these steps must stay.
        submitRefused(build, "请填写活动名称");
        type(build, R.id.et_acty_title, "周末篮球赛");
        submitRefused(build, "请编辑活动开始时间");
        // A start one day back at 10:00 is refused as past. The next day at 10:00 is accepted.
        pickTime(build, R.id.rl_start_time, -1, 10);
        assertEquals("开始时间必须大于当前时间", ShadowToast.getTextOfLatestToast());
        pickTime(build, R.id.rl_start_time, 1, 10);
        // The picker is reopened and dismissed without confirming, and the start time chosen
        // before is kept. That is why the next refusal asks for the end time.
        build.findViewById(R.id.rl_start_time).performClick(); // opened again and closed without a choice
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        submitRefused(build, "请编辑活动结束时间");
        // An end at 9:00 the next day is before the 10:00 start and is refused. 12:00 is accepted.
        pickTime(build, R.id.rl_end_time, 1, 9);
        assertEquals("结束时间必须大于开始时间", ShadowToast.getTextOfLatestToast());
        pickTime(build, R.id.rl_end_time, 1, 12);
        submitRefused(build, "请填写活动地点");
        type(build, R.id.et_acty_address, "体育馆");
        submitRefused(build, "请填写活动价格");
        type(build, R.id.et_acty_money, "20");
        submitRefused(build, "请填写活动人数");
        type(build, R.id.et_acty_account, "10");
        submitRefused(build, "请填写活动内容");
        type(build, R.id.et_acty_content, "三对三");

        // Sets a thumbnail and adds two activity photos. The unreadable URI adds no photo.
        pickPicture(build, R.id.img_acty_thumb, galleryPicture());
        pickPicture(build, R.id.rl_acty_upload_img, galleryPicture());
        pickPicture(build, R.id.rl_acty_upload_img, galleryPicture());
        pickPicture(build, R.id.rl_acty_upload_img, Uri.parse("content://unknown/1")); // nothing to read: no picture
        GridView photos = (GridView) build.findViewById(R.id.gridview_acty_img);
        // Tapping the first photo cell removes it, leaving one adapter entry and one stored image.
        photos.performItemClick(null, 0, 0);
        assertEquals(1, photos.getAdapter().getCount());
        build.getRightLayout().performClick();
        waitFor(build::isFinishing);
        // The success toast is read only after the activity has finished, which happens once the
        // reply is handled.
        assertEquals("发布活动成功,等待审核...", ShadowToast.getTextOfLatestToast());
        // The new activity is the first one in the club's list on the backend.
        Clubs.Activity activity = backend.clubs.groups.get(id).activities.get(0);
        assertTrue(backend.files.get(activity.thumbnail).length > 0);
        assertEquals(1, activity.images.size());

        GroupDescActivity again = open(id);
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_acty).getVisibility());
        assertEquals("周末篮球赛", text(again, R.id.tv_acty_name));
        // The detail screen shows the start date as the first 16 characters of the stored
        // startDate.
        assertEquals(activity.startDate.substring(0, 16), text(again, R.id.tv_acty_time));
        assertEquals("体育馆", text(again, R.id.tv_acty_address));
        again.findViewById(R.id.rl_group_activity).performClick();
        // The club's activity list opens from the intent that the detail screen started. Its web
        // page, and the one MyActyActivity loads, name the activity.
        Activity list = Robolectric.buildActivity(GroupActyActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        assertTrue(page(list, R.id.web_my_order).contains("周末篮球赛"));
        Activity mine = Robolectric.buildActivity(MyActyActivity.class).setup().get();
        assertTrue(page(mine, R.id.web_my_order).contains("周末篮球赛"));
    }

    @Test
    public void membersCannotCreateActivities() throws Exception {
        User coach = newUser("13900000001", "123456", "教练", 1);
        String id = club(coach, "篮球俱乐部", "", true);
        User member = newUser("13900000002", "123456", "会员", 0);
        // The member joins with a direct 031 request before signing in, so the detail opens as a
        // member.
        call(member, "031", "groupId", id);
        signIn(member);
        GroupDescActivity detail = open(id);
        assertEquals("该群目前没有任何活动", text(detail, R.id.tv_build_acty));
        detail.findViewById(R.id.rl_no_acty).performClick();
        // A member's tap on the empty activity row starts nothing.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
        assertTrue(page(Robolectric.buildActivity(MyActyActivity.class).setup().get(), R.id.web_my_order).contains("暂无活动"));
    }

    /**
     * Opens the club's detail and returns only once the invite image has a click listener. waitFor
     * fails if that takes more than 30 s.
     */
    private static GroupDescActivity open(String id) {
        GroupDescActivity detail = Robolectric.buildActivity(GroupDescActivity.class,
                new Intent().putExtra("group_id", id)).setup().get();
        waitFor(() -> detail.findViewById(R.id.img_invite).hasOnClickListeners());
        return detail;
    }

    /**
     * The refusal is read right after the tap with no wait, so it must come from a local check and
     * not from a reply.
     */
    private static void submitRefused(BuildActyActivity build, String message) {
        build.getRightLayout().performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens a time picker row and confirms the day days from today at hour:00. */
    private static void pickTime(BuildActyActivity build, int row, int days, int hour) {
        // The popup's content has the confirm view at child 0, a DatePicker at 1 and a TimePicker
        // at 2.
        build.findViewById(row).performClick();
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over months and years, and a negative days goes back.
        day.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) popup.getChildAt(1)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) popup.getChildAt(2)).setHour(hour);
        ((TimePicker) popup.getChildAt(2)).setMinute(0);
        popup.getChildAt(0).performClick();
    }

    /** Taps a picture row, chooses the gallery and hands back picture. */
    private static void pickPicture(BuildActyActivity build, int row, Uri picture) {
        // The row opens a dialog, and its gallery choice starts a pick for a result. receiveResult
        // returns picture to the activity under that same request.
        build.findViewById(row).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_gallery).performClick();
        Intent pick = shadowOf(build).getNextStartedActivityForResult().intent;
        shadowOf(build).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** The page the screen's web view loaded, fetched from the backend. */
    private static String page(Activity activity, int webView) throws Exception {
        // Takes the last URL the web view was told to load and fetches its page over HTTP from the
        // backend. The page's text is decoded as UTF-8.
        String url = shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
