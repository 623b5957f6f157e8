/*
 * Holds one delivery address as strings read through getters. Only remark has a setter, so it is
 * the one field that code can change after the object exists.
 */
package com.welranex.changyou.entity;

/**
 * 收货地址 信息实体
 * 
 */
public class AddressEntity {

	private String addressId;// 地址id
	private String userName;// 收货人
	private String mobileNumber;// 收货人电话
	private String addressDesc;// 收货地址
	private String remark;// 备注 (列表中用作选中标记)

	public String getAddressId() {
		return addressId;
	}

	public String getUserName() {
		return userName;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getAddressDesc() {
		return addressDesc;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
