/* Stand-in for the Easemob chat demo's UserUtils: an in-memory cache of the stored group infos,
 * looked up by group id. */
package com.easemob.applib;

import java.util.HashMap;
import java.util.Map;

public class UserUtils {

	private static Map<String, GroupInfo> groupInfos;

	/** Reloads the cache from DemoDBManager. */
	public static synchronized void updateGroupInfoList() {
		Map<String, GroupInfo> loaded = new HashMap<String, GroupInfo>();
		for (GroupInfo group : DemoDBManager.getInstance().getGroupInfoList()) {
			loaded.put(group.getGroupId(), group);
		}
		groupInfos = loaded;
	}

	/** The cached group with this id, or null; loads the cache first if it was never loaded. */
	public static synchronized GroupInfo getGroupInfo(String groupId) {
		if (groupInfos == null) {
			updateGroupInfoList();
		}
		return groupInfos.get(groupId);
	}
}
