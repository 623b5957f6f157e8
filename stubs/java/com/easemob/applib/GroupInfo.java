/* Stand-in for the Easemob chat demo's GroupInfo: a chat group's id, name and avatar. */
package com.easemob.applib;

public class GroupInfo {

	private String groupId;
	private String groupName;
	private String groupAvatar;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupAvatar() {
		return groupAvatar;
	}

	public void setGroupAvatar(String groupAvatar) {
		this.groupAvatar = groupAvatar;
	}
}
