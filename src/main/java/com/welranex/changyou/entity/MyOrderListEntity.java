/*
 * Holds one order row: item title, thumbnail and amount as strings, the state as an int code, and
 * the id of the chosen delivery address. All fields are read through getters only.
 */
package com.welranex.changyou.entity;

/**
 * 我的订单列表 信息实体
 * 
 */
public class MyOrderListEntity {

	private String killId;// 订单(秒杀)id
	private String title;// 商品名
	private String thumbnail;// 缩略图路径
	private String requireMoney;// 金额
	private int state;// 0 未付款, 1 已付款待填地址, 2 已处理, 3 已过期
	private String addressId;// 收货地址id

	public String getKillId() {
		return killId;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getRequireMoney() {
		return requireMoney;
	}

	public int getState() {
		return state;
	}

	public String getAddressId() {
		return addressId;
	}

}
