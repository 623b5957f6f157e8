/*
 * Plain holder for one activity sign-up item: private fields, each with a getter and a setter and
 * no logic between them. Most values, including counts, money and dates, are kept as strings as
 * given, and only canJoin, currentState and hasSetNotice are primitives.
 */
package com.welranex.changyou.entity;

/**
 * 活动报名 信息实体
 *
 */
public class GoodDescEntity {

    private String recordId;
    private String goodsId;
    private String sortOrder;
    private String effectDate;
    private String effectTime;
    /**
     * False until set.
     */
    private boolean canJoin;
    private String discount;
    /**
     * Starts at -1 rather than 0, so an item whose state was never set can be told apart from one
     * set to state 0.
     */
    private int currentState = -1;
    private String title;
    /**
     * Kept as text; a reader must parse it before doing any arithmetic.
     */
    private String num;
	private String usefulLife;
	private String thumbnail;
    /**
     * A count stored as a string, like num and noticeCount.
     */
    private String killedCount;
    private String money;
    private String noticeCount;
    /**
     * An int flag rather than a boolean, 0 until set.
     */
    private int hasSetNotice;

    private String secondDesc;// 简介

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(String effectDate) {
        this.effectDate = effectDate;
    }

    public String getEffectTime() {
        return effectTime;
    }

    public void setEffectTime(String effectTime) {
        this.effectTime = effectTime;
    }

    public boolean isCanJoin() {
        return canJoin;
    }

    public void setCanJoin(boolean canJoin) {
        this.canJoin = canJoin;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUsefulLife() {
        return usefulLife;
    }

    public void setUsefulLife(String usefulLife) {
        this.usefulLife = usefulLife;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getKilledCount() {
        return killedCount;
    }

    public void setKilledCount(String killedCount) {
        this.killedCount = killedCount;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    /**
     * Returns -1 if setCurrentState was never called.
     */
    public int getCurrentState() {
        return currentState;
    }

    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    public String getNoticeCount() {
        return noticeCount;
    }

    public void setNoticeCount(String noticeCount) {
        this.noticeCount = noticeCount;
    }

    public int getHasSetNotice() {
        return hasSetNotice;
    }

    public void setHasSetNotice(int hasSetNotice) {
        this.hasSetNotice = hasSetNotice;
    }

    public String getSecondDesc() {
        return secondDesc;
    }

    public void setSecondDesc(String secondDesc) {
        this.secondDesc = secondDesc;
    }
}
