/* Stand-in backend (see Backend): heartbeats, nearby members, friends and system messages. */
package com.welranex.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Social implements Backend.Resettable {

    /** contentType of a friend request (extras: the requester's userCode). */
    public static final String FRIEND_REQUEST = "11";
    /** contentType of a request to join a club, filed to its owner (extras: groupId and the applicant's userCode). */
    public static final String JOIN_REQUEST = "10";
    /** contentType of an invitation to join a club, filed to the invitee (extras: groupId). */
    public static final String INVITATION = "0";
    /** confirmResult of a message's first operation (accept); the others carry REFUSE. */
    static final String ACCEPT = "1", REFUSE = "0";

    private static final double EARTH_RADIUS = 6378137.0;

    /** A system message kept for the user it was filed to. */
    public static class Message {
        public final User to;
        /** The message as 036 lists it. */
        public final JSONObject json;

        Message(User to, JSONObject json) {
            this.to = to;
            this.json = json;
        }
    }

    private final Backend backend;
    /** Every filed message, oldest first (read by tests while calls run). */
    public final List<Message> messages = new CopyOnWriteArrayList<>();

    Social(Backend backend) {
        this.backend = backend;
        backend.register(this);
        backend.page("heart/free/beat.htm", r -> {
            User user = r.user();
            double[] point = point(r.need("point"));
            user.latitude = point[0];
            user.longitude = point[1];
            JSONObject reply = new JSONObject().put("resultCode", 1).put("result", "true").put("msg", "成功");
            return new Object[]{reply.toString(), "application/json;charset=UTF-8"};
        });
        backend.call("046", r -> {
            User me = r.user();
            final double[] center = point(r.need("currentPoint"));
            int limit = r.number("limitDistance", 0);
            List<User> near = new ArrayList<>();
            for (User user : backend.users.values()) {
                if (user.latitude != null && distance(center, user) <= limit) {
                    near.add(user);
                }
            }
            Collections.sort(near, new Comparator<User>() {
                @Override
                public int compare(User a, User b) {
                    return Double.compare(distance(center, a), distance(center, b));
                }
            });
            JSONArray rows = new JSONArray();
            for (User user : near) {
                rows.put(new JSONObject().put("userCode", user.userCode).put("userName", user.userName)
                        .put("nickName", user.nickName).put("headImage", user.headImage)
                        .put("latitude", String.valueOf(user.latitude)).put("longitude", String.valueOf(user.longitude))
                        .put("sex", user.sex).put("userType", user.userType)
                        .put("friend", me.friends.contains(user.userCode)));
            }
            return rows;
        });
        backend.call("047", r -> {
            User me = r.user();
            User other = other(r);
            if (other == me) {
                throw new Backend.Refused("不能添加自己为好友");
            }
            if (me.friends.contains(other.userCode)) {
                throw new Backend.Refused("对方已经是您的好友");
            }
            String name = me.nickName.isEmpty() ? me.userName : me.nickName;
            fileMessage(other, FRIEND_REQUEST, name + "请求添加您为好友",
                    new JSONObject().put("userCode", me.userCode).toString(), me.headImage, "同意", "拒绝");
            return "true";
        });
        backend.call("048", r -> {
            User me = r.user();
            User other = other(r);
            other.friends.remove(me.userCode);
            return String.valueOf(me.friends.remove(other.userCode));
        });
        backend.call("050", r -> {
            User me = r.user();
            return String.valueOf(me.friends.contains(other(r).userCode));
        });
        backend.call("067", r -> {
            JSONArray friends = new JSONArray();
            for (String code : r.user().friends) {
                User friend = backend.users.get(code);
                if (friend != null) {
                    friends.put(friend.json());
                }
            }
            return friends;
        });
        backend.call("036", r -> {
            User me = r.user();
            int page = Math.max(1, r.number("page", 1));
            int rows = Math.max(1, r.number("rows", 10));
            List<Message> mine = new ArrayList<>();
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).to == me) {
                    mine.add(messages.get(i));
                }
            }
            JSONArray list = new JSONArray();
            for (int i = (page - 1) * rows; i < Math.min(mine.size(), page * rows); i++) {
                list.put(mine.get(i).json);
            }
            return new JSONObject().put("rows", list);
        });
        // The choice is carried out from the stored message (its type and extras); the echoed ones are not trusted.
        backend.call("038", r -> {
            User me = r.user();
            String msgId = r.need("msgId");
            Message message = null;
            for (Message filed : messages) {
                if (filed.to == me && filed.json.getString("msgId").equals(msgId)) {
                    message = filed;
                }
            }
            if (message == null) {
                throw new Backend.Refused("消息不存在");
            }
            JSONObject chosen = null;
            JSONArray operations = message.json.getJSONArray("operations");
            for (int i = 0; i < operations.length(); i++) {
                JSONObject operation = operations.getJSONObject(i);
                if (operation.getBoolean("enable") && operation.getString("confirmResult").equals(r.get("confirmResult"))) {
                    chosen = operation;
                }
            }
            if (chosen == null) {
                throw new Backend.Refused("消息已处理");
            }
            carryOut(me, message.json.getString("contentType"), new JSONObject(message.json.getString("extras")),
                    ACCEPT.equals(chosen.getString("confirmResult")));
            message.json.put("operations", new JSONArray().put(new JSONObject()
                    .put("operationName", "已" + chosen.getString("operationName")).put("enable", false)
                    .put("confirmResult", chosen.getString("confirmResult"))));
            return "true";
        });
    }

    /** The choice made on a message filed to me: accepted, or refused (a refused join request is forgotten). */
    private void carryOut(User me, String contentType, JSONObject extras, boolean accepted)
            throws Backend.Refused, JSONException {
        if (FRIEND_REQUEST.equals(contentType) && accepted) {
            User requester = known(extras.getString("userCode"));
            requester.friends.add(me.userCode);
            me.friends.add(requester.userCode);
        } else if (JOIN_REQUEST.equals(contentType)) {
            User applicant = known(extras.getString("userCode"));
            if (!accepted) {
                backend.clubs.dropRequest(extras.getString("groupId"), applicant);
            } else if (!backend.clubs.addMember(extras.getString("groupId"), applicant)) {
                throw new Backend.Refused("俱乐部不存在或已满");
            }
        } else if (INVITATION.equals(contentType) && accepted && !backend.clubs.addMember(extras.getString("groupId"), me)) {
            throw new Backend.Refused("俱乐部不存在或已满");
        }
    }

    /**
     * Files a system message to a user; operationNames are its buttons, the first accepting (confirmResult "1"),
     * any other refusing ("0"). extras (a JSON object's text) is handed back with the choice.
     */
    public void fileMessage(User to, String contentType, String content, String extras, String relationImgUrl,
            String... operationNames) {
        try {
            JSONArray operations = new JSONArray();
            for (int i = 0; i < operationNames.length; i++) {
                operations.put(new JSONObject().put("operationName", operationNames[i]).put("enable", true)
                        .put("confirmResult", i == 0 ? ACCEPT : REFUSE));
            }
            messages.add(new Message(to, new JSONObject().put("msgId", backend.number()).put("contentType", contentType)
                    .put("msgContent", content).put("extras", extras).put("relationImgUrl", relationImgUrl)
                    .put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .put("operations", operations)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user friendUserCode names (a user code or a phone number). */
    private User other(Backend.Request r) throws Backend.Refused {
        return known(r.need("friendUserCode"));
    }

    private User known(String key) throws Backend.Refused {
        User user = backend.userByPhoneOrCode(key);
        if (user == null) {
            throw new Backend.Refused("用户不存在");
        }
        return user;
    }

    /** "lat,lng" as two numbers. */
    private static double[] point(String text) throws Backend.Refused {
        String[] parts = text.split(",");
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            throw new Backend.Refused("坐标有误");
        }
    }

    /** Great-circle (haversine) distance in metres from point to the user's heartbeat place. */
    private static double distance(double[] point, User user) {
        double lat1 = Math.toRadians(point[0]);
        double lat2 = Math.toRadians(user.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(user.longitude - point[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    @Override
    public void reset() {
        messages.clear();
    }
}
