/* Stand-in for the Easemob chat SDK's EMChatManager: signs a user in and keeps each user's
 * conversations in memory, keyed by the peer's user id or the group id. Nothing goes over the network. */
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

	/** One chat message. */
	public static class ChatMessage {
		public final String from;
		public final String to;
		public final String text;
		public final long time;

		ChatMessage(String from, String to, String text, long time) {
			this.from = from;
			this.to = to;
			this.text = text;
			this.time = time;
		}
	}

	private static final EMChatManager INSTANCE = new EMChatManager();

	/** user id -> (peer user id or group id -> messages) */
	private final Map<String, Map<String, List<ChatMessage>>> conversations = new HashMap<String, Map<String, List<ChatMessage>>>();
	private String currentUser;
	private String currentUserNick;
	private EMChatOptions chatOptions = new EMChatOptions();

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	/** Signs in on the calling thread and reports to the callback there. */
	public void login(String user, String password, EMCallBack callback) {
		if (user == null || user.length() == 0 || password == null || password.length() == 0) {
			callback.onError(-1, "user or password is empty");
			return;
		}
		synchronized (this) {
			currentUser = user;
			currentUserNick = null;
		}
		callback.onSuccess();
	}

	public synchronized void logout() {
		currentUser = null;
		currentUserNick = null;
	}

	/** Makes the signed-in user's conversations current; fails when nobody is signed in. */
	public synchronized void loadAllConversations() {
		if (currentUser == null) {
			throw new IllegalStateException("not logged in");
		}
		if (!conversations.containsKey(currentUser)) {
			conversations.put(currentUser, new HashMap<String, List<ChatMessage>>());
		}
	}

	public synchronized boolean updateCurrentUserNick(String nick) {
		if (currentUser == null) {
			return false;
		}
		currentUserNick = nick;
		return true;
	}

	public synchronized EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public synchronized void setChatOptions(EMChatOptions options) {
		chatOptions = options;
	}

	/** A copy of the signed-in user's messages with a peer user id or group id, oldest first. */
	public synchronized List<ChatMessage> getConversation(String id) {
		List<ChatMessage> messages = new ArrayList<ChatMessage>();
		if (currentUser != null && conversations.containsKey(currentUser)) {
			List<ChatMessage> stored = conversations.get(currentUser).get(id);
			if (stored != null) {
				messages.addAll(stored);
			}
		}
		return messages;
	}

	/**
	 * Adds a text from the signed-in user to the conversation with a peer user id or group id.
	 * Returns the message, or null when nobody is signed in.
	 */
	public synchronized ChatMessage sendMessage(String to, String text) {
		if (currentUser == null) {
			return null;
		}
		loadAllConversations();
		Map<String, List<ChatMessage>> mine = conversations.get(currentUser);
		List<ChatMessage> conversation = mine.get(to);
		if (conversation == null) {
			conversation = new ArrayList<ChatMessage>();
			mine.put(to, conversation);
		}
		ChatMessage message = new ChatMessage(currentUser, to, text, System.currentTimeMillis());
		conversation.add(message);
		return message;
	}
}
