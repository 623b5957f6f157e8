package com.welranex.changyou.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.activity.UserInfoActivity;
import com.welranex.changyou.fragment.DiscoverFragment;
import com.welranex.changyousports.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A tall screen, so that the map's search radius (half its height at zoom 15) reaches past 1 km. */
@Config(qualifiers = "w360dp-h1000dp")
public class NearbyTest extends BackendTest {

    /** The map stand-in's starting centre. */
    static final double LAT = 39.915, LNG = 116.404;
    /** Metres a degree of latitude on the sphere the map's distances use. */
    static final double DEGREE = 6378137.0 * Math.PI / 180;

    private MainActivity main;
    private ListView list;

    @Before
    public void defaultFilters() {
        DiscoverFragment.mDefaultMapFilter = DiscoverFragment.MARKER_FILTER_ONLY_COACH;
        DiscoverFragment.mDefaultListFilter = DiscoverFragment.MARKER_FILTER_ALL;
    }

    /** A fix from Android's location service, as the device would report it. */
    static void fix(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A user whose last heartbeat was metres north of (LAT, LNG). */
    static User placed(String phone, String nickName, int userType, int sex, double north) {
        User user = newUser(phone, "123456", nickName, userType);
        user.sex = sex;
        user.latitude = LAT + north / DEGREE;
        user.longitude = LNG;
        return user;
    }

    /** Opens the discover tab as me and gives the first fix at (LAT, LNG); waits for count members. */
    private void discover(User me, int count) {
        signIn(me);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_discover).performClick();
        fix(LAT, LNG);
        list = (ListView) main.findViewById(R.id.list_nearby_member);
        // the map's first search may answer before the fix; the rows count from the fix once distances show
        waitFor(() -> list.getAdapter().getCount() == count && (count == 0 || !row(0, R.id.tv_marker_distance).isEmpty()));
    }

    private String row(int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        View view = row.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : String.valueOf(view.getVisibility());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(row(i, R.id.tv_marker_user_name));
        }
        return names;
    }

    private BaiduMap map() {
        return ((MapView) main.findViewById(R.id.bmapView)).getMap();
    }

    private List<Integer> markers() {
        List<Integer> zIndexes = new ArrayList<>();
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map(), "mMarkers")) {
            zIndexes.add(marker.getZIndex());
        }
        return zIndexes;
    }

    /** Opens the filter dialog of the shown mode and picks the item at position. */
    private void filter(int position) {
        main.findViewById(R.id.rl_filter).performClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_marker_filter);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void assertOpensProfile(User user, boolean friend) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(user.userCode, intent.getStringExtra("user_code"));
        assertEquals(friend, intent.getBooleanExtra("is_friend", !friend));
    }

    @Test
    public void eachFixIsSentAsTheHeartbeat() {
        User me = newUser("13800000001", "123456", "Me", 0);
        signIn(me);
        Robolectric.buildActivity(MainActivity.class).setup();
        fix(31.2304, 121.4737);
        waitFor(() -> me.latitude != null);
        assertEquals(31.2304, me.latitude, 1e-9);
        assertEquals(121.4737, me.longitude, 1e-9);
    }

    @Test
    public void nearbyMembersShowOnTheMapAndInTheListAndOpenTheirProfile() {
        User me = placed("13800000001", "Me", 0, 1, 0);
        User alice = placed("13800000002", "Alice", 1, 0, 999.6);
        User bob = placed("13800000003", "", 0, 1, 1500);
        User carl = placed("13800000004", "Carl", 1, 1, 20000);
        me.friends.add(bob.userCode);
        discover(me, 3);

        // the map shows the coaches (Alice, second nearest); a marker opens the member's profile
        assertEquals(Arrays.asList(1), markers());
        BaiduMap.OnMarkerClickListener markerClick = ReflectionHelpers.getField(map(), "mMarkerClickListener");
        markerClick.onMarkerClick(ReflectionHelpers.<List<Marker>>getField(map(), "mMarkers").get(0));
        assertOpensProfile(alice, false);

        // the list: name (else user name), coach badge, distance, and the row's action
        main.findViewById(R.id.discover_radion_btn_list).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(Arrays.asList("Me", "Alice", "13800000003"), names());
        assertEquals(Arrays.asList("0m", "999m", "1km"),
                Arrays.asList(row(0, R.id.tv_marker_distance), row(1, R.id.tv_marker_distance), row(2, R.id.tv_marker_distance)));
        assertEquals(String.valueOf(View.GONE), row(0, R.id.img_marker_user_type));
        assertEquals(String.valueOf(View.VISIBLE), row(1, R.id.img_marker_user_type));
        assertEquals(Arrays.asList("自己", "加为好友", "发起聊天"),
                Arrays.asList(row(0, R.id.tv_marker_add_friend), row(1, R.id.tv_marker_add_friend), row(2, R.id.tv_marker_add_friend)));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        assertOpensProfile(bob, true);
        list.getAdapter().getView(1, null, list).findViewById(R.id.tv_marker_add_friend).performClick();
        waitFor(() -> "发送好友申请成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(alice, backend.social.messages.get(0).to);

        // the location button asks for a new fix, which moves the map and the search there
        main.findViewById(R.id.img_location).performClick();
        // the pager drops the tab's view and makes it anew: the old view's location request ends with it
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        int requests = shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size();
        bob.latitude += 50000 / DEGREE; // Bob leaves, so the new view's first search shows two
        main.findViewById(R.id.tv_tab_profile).performClick();
        main.findViewById(R.id.tv_tab_discover).performClick();
        assertEquals(requests, shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        list = (ListView) main.findViewById(R.id.list_nearby_member);
        waitFor(() -> list.getAdapter().getCount() == 2);
        fix(carl.latitude, carl.longitude);
        waitFor(() -> names().equals(Arrays.asList("Carl")));
    }

    @Test
    public void markersFollowTheMapFilterAndRowsTheListFilter() {
        User me = placed("13800000002", "W", 0, 0, 0);
        placed("13800000003", "M", 0, 1, 200);
        placed("13800000004", "WC", 1, 0, 300);
        placed("13800000005", "MC", 1, 1, 400);
        discover(me, 4);

        assertEquals(Arrays.asList(2, 3), markers());
        filter(0);
        assertEquals(Arrays.asList(2), markers());
        filter(1);
        assertEquals(Arrays.asList(3), markers());
        filter(2);
        assertEquals(Arrays.asList(2, 3), markers());

        main.findViewById(R.id.discover_radion_btn_list).performClick();
        String[][] expected = {{"W"}, {"M"}, {"W", "M"}, {"WC"}, {"MC"}, {"WC", "MC"}, {"W", "M", "WC", "MC"}};
        for (int position = 0; position < expected.length; position++) {
            filter(position);
            assertEquals(Arrays.asList(expected[position]), names());
        }
        assertTrue(markers().size() == 2);
    }
}
