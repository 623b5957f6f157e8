/*
 * Holds one nearby user. Coordinates arrive as strings and must be parsed before they are used as
 * numbers; sex and userType are int codes, and friend tells whether that user is already a friend.
 */
package com.welranex.changyou.entity;

/**
 * 附近的人 信息实体
 * 
 */
public class NearbyMemberEntity {

	private String userCode;// 用户编码
	private String userName;// 真实姓名
	private String nickName;// 昵称
	private String headImage;// 头像路径
	private String latitude;// 纬度
	private String longitude;// 经度
	private int sex;// 0 女, 1 男
	private int userType;// 0 会员, 1 教练
	private boolean friend;// 是否好友

	public String getUserCode() {
		return userCode;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getHeadImage() {
		return headImage;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public int getSex() {
		return sex;
	}

	public int getUserType() {
		return userType;
	}

	public boolean isFriend() {
		return friend;
	}

}
