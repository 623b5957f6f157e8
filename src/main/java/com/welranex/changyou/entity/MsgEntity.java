/*
 * Holds one system message and its action buttons. The operations list can be replaced through
 * setOperations, and every Operations entry has setters for all its fields. A message's buttons
 * can therefore be relabeled or disabled in place after a choice.
 */
package com.welranex.changyou.entity;

import java.util.List;

/**
 * 系统消息 信息实体
 * 
 */
public class MsgEntity {

	private String msgId;// 消息id
	private String contentType;// 消息类型
	private String msgContent;// 消息内容
	private String createDate;// 时间
	private String relationImgUrl;// 图片路径
	/**
	 * Kept as an opaque string; nothing here parses it.
	 */
	private String extras;// 处理时原样回传
	private List<Operations> operations;// 可选操作

	public String getMsgId() {
		return msgId;
	}

	public String getContentType() {
		return contentType;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getRelationImgUrl() {
		return relationImgUrl;
	}

	public String getExtras() {
		return extras;
	}

	public List<Operations> getOperations() {
		return operations;
	}

	public void setOperations(List<Operations> operations) {
		this.operations = operations;
	}

	/**
	 * 消息操作 (同意/拒绝)
	 */
	public static class Operations {

		private String operationName;// 按钮文字
		/**
		 * A primitive boolean, so it is false unless set.
		 */
		private boolean enable;// 是否可点
		private String confirmResult;// 回传的处理结果

		public String getOperationName() {
			return operationName;
		}

		public void setOperationName(String operationName) {
			this.operationName = operationName;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public String getConfirmResult() {
			return confirmResult;
		}

		public void setConfirmResult(String confirmResult) {
			this.confirmResult = confirmResult;
		}

	}

}
