/* Stand-in for the Easemob chat SDK's EMGroupManager: this stand-in keeps no group list of its own
 * (group conversations are keyed by group id in EMChatManager), so loading the groups has nothing to do. */
package com.easemob.chat;

public class EMGroupManager {

	private static final EMGroupManager INSTANCE = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return INSTANCE;
	}

	public void loadAllGroups() {
	}
}
