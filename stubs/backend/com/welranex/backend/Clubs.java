/*
 * Stand-in backend (see Backend): clubs (groups), their members, join requests, invitations and activities.
 * Join requests and invitations become system messages (Social), whose answer Social carries out through
 * addMember / dropRequest.
 */
package com.welranex.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Clubs implements Backend.Resettable {

    public static class Group {
        public String id, groupCode, groupName, groupDesc, groupKey, groupImages, owner, groupPoint, groupSort;
        /** "1" anyone may join; "0" the owner must agree. */
        public String joinState;
        /** The group's chat id (groupPointGeohash). */
        public String chatId;
        public String createDate;
        public int maxUsers;
        /** 0 normal, 1 disabled, 2 under review. */
        public int state;
        public final List<Member> members = new ArrayList<>();
        /** User codes whose join request waits for the owner. */
        public final Set<String> applicants = new LinkedHashSet<>();
        public final List<Activity> activities = new ArrayList<>();
    }

    public static class Member {
        /** The relation id (030, 029). */
        public String id;
        public User user;
        public String joinTime;
        /** "1" the user's main group, "2" not. */
        public String mainGroup = "2";
    }

    public static class Activity {
        public String id, name, startDate, endDate, position, price, limitUser, content, thumbnail = "";
        public final List<String> images = new ArrayList<>();
    }

    private final Backend backend;
    /** The groups in the order they were made. */
    public final Map<String, Group> groups = new LinkedHashMap<>();

    Clubs(Backend backend) {
        this.backend = backend;
        backend.register(this);
        backend.call("023", r -> {
            r.user();
            List<Group> found = new ArrayList<>();
            for (Group group : newestFirst()) {
                if (matches(group, r.get("groupName").trim())) {
                    found.add(group);
                }
            }
            return page(found, r);
        });
        backend.call("028", r -> {
            User user = r.user();
            List<Group> found = new ArrayList<>();
            for (Group group : newestFirst()) {
                if ((member(group, user) != null || group.applicants.contains(user.userCode))
                        && matches(group, r.get("queryKey").trim())) {
                    found.add(group);
                }
            }
            return page(found, r);
        });
        backend.call("012", r -> {
            User user = r.user();
            if (user.userType != 1) {
                throw new Backend.Refused("只有教练可以创建俱乐部");
            }
            Group group = new Group();
            group.id = backend.number();
            group.groupCode = backend.number();
            group.chatId = backend.number();
            group.groupName = r.need("groupName");
            group.groupDesc = r.get("groupDesc");
            group.groupKey = r.get("groupKey");
            group.groupPoint = r.get("groupPoint");
            group.groupSort = r.get("groupSort");
            group.joinState = "1".equals(r.get("joinState")) ? "1" : "0";
            group.maxUsers = r.number("maxUsers", 500);
            group.owner = user.userCode;
            group.createDate = now();
            group.groupImages = "";
            if (!r.get("groupImagesFile").isEmpty()) {
                JSONObject file = new JSONObject(r.get("groupImagesFile"));
                if (!file.optString("fileContent").isEmpty()) {
                    group.groupImages = backend.store("group", file.optString("fileName"), file.getString("fileContent"));
                }
            }
            groups.put(group.id, group);
            join(group, user);
            return listJson(group);
        });
        backend.call("035", r -> {
            r.user();
            Group group = group(r.need("groupId"));
            JSONArray users = new JSONArray();
            for (Member member : group.members) {
                users.put(new JSONObject().put("id", member.id).put("userCode", member.user.userCode)
                        .put("groupUserName", member.user.nickName).put("headImage", member.user.headImage)
                        .put("joinTime", member.joinTime).put("mainGroup", member.mainGroup));
            }
            JSONArray activities = new JSONArray();
            for (int i = group.activities.size() - 1; i >= 0; i--) {
                Activity activity = group.activities.get(i);
                activities.put(new JSONObject().put("activityName", activity.name)
                        .put("formatStartDate", activity.startDate.length() > 16 ? activity.startDate.substring(0, 16) : activity.startDate)
                        .put("activityPosition", activity.position).put("thumbnail", activity.thumbnail));
            }
            return new JSONObject().put("id", group.id).put("groupName", group.groupName)
                    .put("groupDesc", group.groupDesc).put("groupKey", group.groupKey)
                    .put("groupImages", group.groupImages).put("owner", group.owner)
                    .put("ownerName", owner(group).nickName).put("groupPointGeohash", group.chatId)
                    .put("groupUsers", users).put("groupActivities", activities);
        });
        backend.call("031", r -> {
            User user = r.user();
            Group group = group(r.need("groupId"));
            if (member(group, user) != null) {
                return "3";
            }
            if (group.members.size() >= group.maxUsers) {
                return "0";
            }
            if ("1".equals(group.joinState)) {
                join(group, user);
                return "1";
            }
            if (group.applicants.add(user.userCode)) {
                backend.social.fileMessage(owner(group), Social.JOIN_REQUEST,
                        nameOf(user) + "申请加入俱乐部" + group.groupName,
                        new JSONObject().put("groupId", group.id).put("userCode", user.userCode).toString(),
                        user.headImage, "同意", "拒绝");
            }
            return "2";
        });
        backend.call("011", r -> {
            User user = r.user();
            Group group = group(r.need("groupId"));
            if (member(group, user) == null) {
                return "false";
            }
            List<User> invitees = new ArrayList<>();
            for (String phone : r.need("userPhones").split(",")) {
                User invitee = backend.userByPhoneOrCode(phone.trim());
                if (invitee == null || member(group, invitee) != null) {
                    return "false";
                }
                invitees.add(invitee);
            }
            for (User invitee : invitees) {
                backend.social.fileMessage(invitee, Social.INVITATION,
                        nameOf(user) + "邀请你加入俱乐部" + group.groupName,
                        new JSONObject().put("groupId", group.id).toString(), group.groupImages, "同意", "拒绝");
            }
            return "true";
        });
        backend.call("030", r -> {
            User user = r.user();
            String relationId = r.need("relationId");
            for (Group group : groups.values()) {
                for (Member member : group.members) {
                    if (member.id.equals(relationId)) {
                        // A member leaves, or the owner removes a member; the owner never leaves (042 disbands).
                        boolean allowed = !member.user.userCode.equals(group.owner)
                                && (member.user == user || user.userCode.equals(group.owner));
                        if (allowed) {
                            group.members.remove(member);
                        }
                        return String.valueOf(allowed);
                    }
                }
            }
            return "false";
        });
        backend.call("042", r -> {
            User user = r.user();
            Group group = group(r.need("groupId"));
            if (!user.userCode.equals(group.owner)) {
                return "false";
            }
            groups.remove(group.id);
            return "true";
        });
        backend.call("029", r -> {
            User user = r.user();
            String relationId = r.need("relationId");
            Member chosen = null;
            for (Group group : groups.values()) {
                for (Member member : group.members) {
                    if (member.id.equals(relationId) && member.user == user) {
                        chosen = member;
                    }
                }
            }
            if (chosen == null) {
                throw new Backend.Refused("不是该群成员");
            }
            if ("1".equals(r.get("mainGroup"))) {
                // One main group a user: the earlier one is no longer main.
                for (Group group : groups.values()) {
                    Member member = member(group, user);
                    if (member != null) {
                        member.mainGroup = "2";
                    }
                }
                chosen.mainGroup = "1";
            } else {
                chosen.mainGroup = "2";
            }
            return "true";
        });
        backend.page("activity/createActivity.htm", r -> {
            User user = r.user();
            Group group = group(r.need("activityGroup"));
            if (!user.userCode.equals(group.owner)) {
                return json(new JSONObject().put("result", "0").put("msg", "只有群主可以创建活动"));
            }
            Activity activity = new Activity();
            activity.id = backend.number();
            activity.name = r.need("activityName");
            activity.startDate = r.need("startDate");
            activity.endDate = r.need("endDate");
            activity.position = r.need("activityPosition");
            activity.price = r.need("activityPrice");
            activity.limitUser = r.need("limitUser");
            activity.content = r.need("activityContent");
            if (!r.get("imageDatas").isEmpty()) {
                JSONObject images = new JSONObject(r.get("imageDatas"));
                for (Iterator<String> keys = images.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject file = images.getJSONObject(key);
                    String path = backend.store("activity", file.optString("fileName"), file.getString("fileContent"));
                    if ("thumbnail".equals(key)) {
                        activity.thumbnail = path;
                    } else {
                        activity.images.add(path);
                    }
                }
            }
            group.activities.add(activity);
            return json(new JSONObject().put("result", "1"));
        });
        backend.page("activity/toActivityList.htm", r -> {
            r.user();
            Group group = group(r.need("groupId"));
            return html(group.groupName + "的活动", group.activities);
        });
        backend.page("activity/toMyActivity.htm", r -> {
            User user = r.user();
            List<Activity> activities = new ArrayList<>();
            for (Group group : groups.values()) {
                if (member(group, user) != null) {
                    activities.addAll(group.activities);
                }
            }
            return html("我的活动", activities);
        });
    }

    /** Makes user a member of the group (an agreed join request or invitation); false when the group is gone or full. */
    public boolean addMember(String groupId, User user) {
        Group group = groups.get(groupId);
        if (group == null) {
            return false;
        }
        group.applicants.remove(user.userCode);
        if (member(group, user) != null) {
            return true;
        }
        if (group.members.size() >= group.maxUsers) {
            return false;
        }
        join(group, user);
        return true;
    }

    /** Forgets user's join request (the owner refused it). */
    public void dropRequest(String groupId, User user) {
        Group group = groups.get(groupId);
        if (group != null) {
            group.applicants.remove(user.userCode);
        }
    }

    private void join(Group group, User user) {
        Member member = new Member();
        member.id = backend.number();
        member.user = user;
        member.joinTime = now();
        group.members.add(member);
        group.applicants.remove(user.userCode);
    }

    private Group group(String id) throws Backend.Refused {
        Group group = groups.get(id);
        if (group == null) {
            throw new Backend.Refused("俱乐部不存在");
        }
        return group;
    }

    private static Member member(Group group, User user) {
        for (Member member : group.members) {
            if (member.user == user) {
                return member;
            }
        }
        return null;
    }

    private User owner(Group group) {
        return backend.users.get(group.owner);
    }

    private static String nameOf(User user) {
        return user.nickName.isEmpty() ? user.userName : user.nickName;
    }

    private List<Group> newestFirst() {
        List<Group> list = new ArrayList<>(groups.values());
        java.util.Collections.reverse(list);
        return list;
    }

    /** The search of 023/028: an empty key finds all; else the code, a part of the name or of a label. */
    private static boolean matches(Group group, String key) {
        if (key.isEmpty() || group.groupCode.equals(key) || group.groupName.contains(key)) {
            return true;
        }
        for (String label : group.groupKey.split(",")) {
            if (!label.isEmpty() && label.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject page(List<Group> found, Backend.Request r) throws JSONException {
        int rows = Math.max(1, r.number("rows", 10));
        int page = Math.max(1, r.number("page", 1));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * rows; i < Math.min(found.size(), page * rows); i++) {
            list.put(listJson(found.get(i)));
        }
        return new JSONObject().put("rows", list);
    }

    private JSONObject listJson(Group group) throws JSONException {
        User owner = owner(group);
        return new JSONObject().put("id", group.id).put("groupCode", group.groupCode).put("groupName", group.groupName)
                .put("groupDesc", group.groupDesc).put("groupKey", group.groupKey).put("groupImages", group.groupImages)
                .put("owner", group.owner).put("groupCreator", group.owner).put("ownerPhone", owner.phone)
                .put("currentUserNum", group.members.size()).put("maxUsers", group.maxUsers).put("state", group.state)
                .put("groupPoint", group.groupPoint).put("groupSort", group.groupSort)
                .put("groupPointGeohash", group.chatId).put("createDate", group.createDate);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Object[] json(JSONObject body) {
        return new Object[] {body.toString(), "application/json;charset=UTF-8"};
    }

    /** A page listing activities: name, time and place of each. */
    private static Object[] html(String title, List<Activity> activities) {
        StringBuilder body = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(title)).append("</title></head><body><h3>").append(escape(title)).append("</h3>");
        if (activities.isEmpty()) {
            body.append("<p>暂无活动</p>");
        }
        for (Activity activity : activities) {
            body.append("<div class=\"activity\"><h4>").append(escape(activity.name)).append("</h4><p>")
                    .append(escape(activity.startDate)).append(" - ").append(escape(activity.endDate)).append("</p><p>")
                    .append(escape(activity.position)).append("</p><p>").append(escape(activity.content)).append("</p></div>");
        }
        return new Object[] {body.append("</body></html>").toString(), "text/html;charset=UTF-8"};
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void reset() {
        groups.clear();
    }
}
