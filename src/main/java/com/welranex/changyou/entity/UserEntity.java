/*
 * Holds one user's profile, read through getters only. The chat and friends screens build it with
 * Gson from a reply's data, which fills fields by name, so each field name must match its JSON
 * key.
 */
package com.welranex.changyou.entity;

/**
 * 用户 信息实体
 * 
 */
public class UserEntity {

	private String userName;// 真实姓名
	private String userCode;// 用户编码
	private String phone;// 手机号
	private String headImage;// 头像路径
	private String nickName;// 昵称
	private int userType;// 0 会员, 1 教练
	private int state;// 认证状态
	private String hobby;// 爱好
	private String sign;// 签名

	public String getUserName() {
		return userName;
	}

	public String getUserCode() {
		return userCode;
	}

	public String getPhone() {
		return phone;
	}

	public String getHeadImage() {
		return headImage;
	}

	public String getNickName() {
		return nickName;
	}

	public int getUserType() {
		return userType;
	}

	public int getState() {
		return state;
	}

	public String getHobby() {
		return hobby;
	}

	public String getSign() {
		return sign;
	}

}
