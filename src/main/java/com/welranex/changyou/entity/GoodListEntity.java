/*
 * Holds one flash-sale item for a list row. Counts, price and start time are kept as strings, so
 * arithmetic or comparison needs parsing first, while the sale state and the reminder flag are
 * ints.
 */
package com.welranex.changyou.entity;

/**
 * 秒杀商品列表 信息实体
 * 
 */
public class GoodListEntity {

	private String recordId;// 秒杀记录id
	private String title;// 商品名
	private String thumbnail;// 缩略图路径
	private String money;// 价格
	private String num;// 总数
	private String killedCount;// 已抢数
	private String effectTime;// 开抢时间
	private int currentState;// 0 已结束, 1 正在秒杀, 2 未开始
	private String noticeCount;// 关注人数
	private int hasSetNotice;// 0 未设置提醒, 1 已设置

	public String getRecordId() {
		return recordId;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getMoney() {
		return money;
	}

	public String getNum() {
		return num;
	}

	public String getKilledCount() {
		return killedCount;
	}

	public String getEffectTime() {
		return effectTime;
	}

	public int getCurrentState() {
		return currentState;
	}

	public String getNoticeCount() {
		return noticeCount;
	}

	/**
	 * noticeCount and hasSetNotice are the only fields with setters, so a row can be updated in
	 * place without rebuilding the item.
	 */
	public void setNoticeCount(String noticeCount) {
		this.noticeCount = noticeCount;
	}

	public int getHasSetNotice() {
		return hasSetNotice;
	}

	public void setHasSetNotice(int hasSetNotice) {
		this.hasSetNotice = hasSetNotice;
	}

}
