/*
 * Holds one club as returned by the group search. ClubFragment deserializes the reply's rows array
 * into a list of these with Gson, which fills the private fields by matching names. The club list
 * then reads them through the getters, for example getId when a row is tapped. A key missing from
 * the reply leaves a string field null and an int field 0.
 */
package com.welranex.changyou.entity;

/**
 * 俱乐部列表 信息实体
 * 
 */
public class GroupListEntity {

	private String groupName;// 俱乐部名字
	private String groupDesc;// 俱乐部说明
	/**
	 * Plain int code; 0 if the reply omits it.
	 */
	private int state;// 俱乐部状态
	private String groupCode;// 群编码
	/**
	 * Stored beside groupPoint as a second form of the location.
	 */
	private String groupPointGeohash;
	/**
	 * Passed as the "group_id" extra when the club list opens a group's details.
	 */
	private String id;// 群id
	private String groupPoint; // 俱乐部位置
	/**
	 * Together with currentUserNum, one of the only two counts held as ints, so no parsing is
	 * needed.
	 */
	private int maxUsers;// 最大人数
	private String groupSort;// 俱乐部类别
	private String groupKey;// 搜索关键字
	/**
	 * A single string rather than a collection, so any splitting into paths is up to the reader.
	 */
	private String groupImages;// 群图片路径列表
	private String owner;// 群群主
	private int currentUserNum;// 群成员
	private String groupCreator;
	private String ownerPhone;// 群主电话
	private String createDate;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public String getGroupPointGeohash() {
		return groupPointGeohash;
	}

	public void setGroupPointGeohash(String groupPointGeohash) {
		this.groupPointGeohash = groupPointGeohash;
	}

	/**
	 * Returns null if the reply carried no id.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGroupPoint() {
		return groupPoint;
	}

	public void setGroupPoint(String groupPoint) {
		this.groupPoint = groupPoint;
	}

	public int getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(int maxUsers) {
		this.maxUsers = maxUsers;
	}

	public String getGroupSort() {
		return groupSort;
	}

	public void setGroupSort(String groupSort) {
		this.groupSort = groupSort;
	}

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	public String getGroupImages() {
		return groupImages;
	}

	public void setGroupImages(String groupImages) {
		this.groupImages = groupImages;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getCurrentUserNum() {
		return currentUserNum;
	}

	public void setCurrentUserNum(int currentUserNum) {
		this.currentUserNum = currentUserNum;
	}

	public String getGroupCreator() {
		return groupCreator;
	}

	public void setGroupCreator(String groupCreator) {
		this.groupCreator = groupCreator;
	}

	public String getOwnerPhone() {
		return ownerPhone;
	}

	public void setOwnerPhone(String ownerPhone) {
		this.ownerPhone = ownerPhone;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

}
