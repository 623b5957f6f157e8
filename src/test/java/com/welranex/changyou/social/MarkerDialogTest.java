/*
 * Tests the map card for a nearby member. card() builds a member as JSON, turns it into a
 * NearbyMemberEntity with Gson, and shows a MarkerDialog against the reference point (LAT, LNG)
 * from NearbyTest. A stranger's card (empty nickname, type 1, 1500 m north) must show the user
 * name, the type badge, the distance and an add-friend action that sends a request. A friend's
 * card (type 0, 500 m north) must hide the badge, and its button must start ChatActivity for that
 * friend.
 */
package com.welranex.changyou.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.welranex.backend.Social;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.ChatActivity;
import com.welranex.changyou.entity.NearbyMemberEntity;
import com.welranex.changyou.ui.view.MarkerDialog;
import com.welranex.changyousports.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MarkerDialogTest extends BackendTest {

    /** The card for user, north metres north of (LAT, LNG), as 046 lists it. */
    private static MarkerDialog card(Activity activity, User user, double north, boolean friend) throws Exception {
        // Coordinates go in as strings. north metres become degrees of latitude by dividing by
        // NearbyTest.DEGREE (about 111319.5 m), so 1500 m adds about 0.0135°.
        JSONObject json = new JSONObject().put("userCode", user.userCode).put("userName", user.userName)
                .put("nickName", user.nickName).put("headImage", "").put("userType", user.userType).put("friend", friend)
                .put("latitude", String.valueOf(NearbyTest.LAT + north / NearbyTest.DEGREE))
                .put("longitude", String.valueOf(NearbyTest.LNG));
        NearbyMemberEntity entity = new Gson().fromJson(json.toString(), NearbyMemberEntity.class);
        // The reference point is passed as the viewer's position, so the distance shown is
        // measured from (LAT, LNG) to the member.
        MarkerDialog card = new MarkerDialog(activity, entity, new LatLng(NearbyTest.LAT, NearbyTest.LNG));
        card.show();
        return card;
    }

    private static String text(MarkerDialog card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void theCardShowsTheMemberAndAddsAStrangerOrChatsWithAFriend() throws Exception {
        User me = newUser("13800000081", "123456", "Me", 0);
        // The empty nickname means the card must show the user name, 13800000082, in the name
        // field.
        User amy = newUser("13800000082", "123456", "", 1);
        User bob = newUser("13800000083", "123456", "Bob", 0);
        signIn(me);
        // A plain Activity hosts the cards, and its shadow records any activity they start.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MarkerDialog stranger = card(activity, amy, 1500, false);
        assertEquals("13800000082", text(stranger, R.id.tv_marker_user_name));
        assertEquals(View.VISIBLE, stranger.findViewById(R.id.img_marker_user_type).getVisibility());
        // 1500 m is shown as "1km", and 500 m as "500m" below.
        assertEquals("1km", text(stranger, R.id.tv_marker_distance));
        assertEquals("加为好友", text(stranger, R.id.tv_marker_add_friend));
        // On a stranger's card the action button sends a friend request.
        stranger.findViewById(R.id.tv_marker_add_friend).performClick();
        waitFor(() -> "发送好友申请成功".equals(ShadowToast.getTextOfLatestToast()));
        Social.Message request = backend.social.messages.get(0);
        assertEquals(amy, request.to);
        assertEquals(Social.FRIEND_REQUEST, request.json.getString("contentType"));

        MarkerDialog friend = card(activity, bob, 500, true);
        assertEquals("Bob", text(friend, R.id.tv_marker_user_name));
        assertEquals(View.GONE, friend.findViewById(R.id.img_marker_user_type).getVisibility());
        assertEquals("500m", text(friend, R.id.tv_marker_distance));
        // With friend set, the same button starts a chat instead, carrying the friend's code as
        // userId.
        friend.findViewById(R.id.tv_marker_add_friend).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.userCode, chat.getStringExtra("userId"));
    }
}
