/*
 * Holds a club's details, with two nested row types: GroupUsers for members and GroupActivities
 * for events. Every field is read through getters only. The two lists have no initializer, so they
 * are null until filled, and callers must check before iterating.
 */
package com.welranex.changyou.entity;

import java.util.List;

/**
 * 俱乐部详情 信息实体
 * 
 */
public class GroupDescEntity {

	private String id;// 群id
	private String groupName;// 俱乐部名字
	private String groupDesc;// 俱乐部说明
	/**
	 * One string, not a list: splitting "a,b" on commas yields two tags.
	 */
	private String groupKey;// 标签, 逗号分隔
	private String groupImages;// 群图片路径
	private String owner;// 群主用户编码
	private String ownerName;// 群主名字
	private String groupPointGeohash;// 群聊id
	private List<GroupUsers> groupUsers;// 群成员
	private List<GroupActivities> groupActivities;// 群活动

	public String getId() {
		return id;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupDesc() {
		return groupDesc;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public String getGroupImages() {
		return groupImages;
	}

	public String getOwner() {
		return owner;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getGroupPointGeohash() {
		return groupPointGeohash;
	}

	public List<GroupUsers> getGroupUsers() {
		return groupUsers;
	}

	public List<GroupActivities> getGroupActivities() {
		return groupActivities;
	}

	/**
	 * 群成员
	 */
	public static class GroupUsers {

		private String id;// 成员关系id
		private String userCode;// 用户编码
		private String groupUserName;// 群名片
		private String headImage;// 头像路径
		private String joinTime;// 入群时间
		/**
		 * A string flag, so it is compared to "1" as text rather than as a number.
		 */
		private String mainGroup;// "1" 主群

		public String getId() {
			return id;
		}

		public String getUserCode() {
			return userCode;
		}

		public String getGroupUserName() {
			return groupUserName;
		}

		public String getHeadImage() {
			return headImage;
		}

		public String getJoinTime() {
			return joinTime;
		}

		public String getMainGroup() {
			return mainGroup;
		}

	}

	/**
	 * 群活动
	 */
	public static class GroupActivities {

		private String activityName;// 活动名
		/**
		 * Already formatted as text; no date parsing happens in this class.
		 */
		private String formatStartDate;// 开始时间
		private String activityPosition;// 活动地点
		private String thumbnail;// 缩略图路径

		public String getActivityName() {
			return activityName;
		}

		public String getFormatStartDate() {
			return formatStartDate;
		}

		public String getActivityPosition() {
			return activityPosition;
		}

		public String getThumbnail() {
			return thumbnail;
		}

	}

}
