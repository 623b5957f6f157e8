/* Stand-in for the Easemob chat SDK's EMChatOptions: how new messages are announced. */
package com.easemob.chat;

public class EMChatOptions {

	private boolean noticeBySound = true;
	private boolean noticedByVibrate = true;

	public void setNoticeBySound(boolean noticeBySound) {
		this.noticeBySound = noticeBySound;
	}

	public void setNoticedByVibrate(boolean noticedByVibrate) {
		this.noticedByVibrate = noticedByVibrate;
	}
}
