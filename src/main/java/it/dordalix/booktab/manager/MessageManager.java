/*
 * Keeps a list of timed messages as one JSON array string in private shared preferences, together
 * with a since timestamp. Every read filters out messages whose end_date has passed, and
 * getMessages with purge set also removes them from storage. addMessages and deleteMessage read
 * the filtered list, change it and write the whole array back. The single instance keeps the
 * Context from the first getInstance call.
 */
package it.dordalix.booktab.manager;

import android.content.Context;
import android.content.SharedPreferences;

import it.dordalix.booktab.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {
	public static final String PREFS_NAME = "bt_messages";
	private static final String PREF_MESSAGES = "msg:msgs";
	private static final String PREF_SINCE = "msg:since";
	
	private static MessageManager mInstance;
	private Context mContext;
	private SharedPreferences mSettings;
	
	private MessageManager(Context context) {
		mContext = context;
		mSettings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static MessageManager getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new MessageManager(context);
		}
		return mInstance;
	}
	
	/**
	 * commit writes synchronously; its success flag is not checked.
	 */
	public void setSince(long since) {
		mSettings.edit().putLong(PREF_SINCE, since).commit();
	}
	
	/**
	 * Returns zero when no value has been stored yet.
	 */
	public long getSince() {
		return mSettings.getLong(PREF_SINCE, 0);
	}

	public boolean addMessages(JSONArray messages) {
		JSONArray newmsgs = getMessages(false);
		
		boolean newMessages = false;
		
		// Stored messages are identified by their time field; a message without one counts as time
		// 0.
		ArrayList<Long> timeWhiteList = new ArrayList<Long>();
		for(int i = 0; i < newmsgs.length(); i++) {
			try {
				timeWhiteList.add(newmsgs.getJSONObject(i).optLong("time", 0));
			} catch (JSONException e) {
				Log.e("[MESSAGES] ops ", e);
			}
		}
		
		for(int i = 0; i < messages.length(); i++) {
			try {
				JSONObject newMessage = messages.getJSONObject(i);
				// An incoming message is skipped when a stored message has the same time. For
				// stored times [100, 200], a message with time 300 is added but one with time 200
				// is not.
				if(!timeWhiteList.contains(newMessage.optLong("time", 0))) {
					newmsgs.put(newMessage);
					newMessages = true;
				}
			} catch (JSONException e) {
				Log.e("[MESSAGES] ops ", e);
			}
		}
		
		// Storage is rewritten only when something was added, and that rewrite also drops the
		// expired messages that getMessages(false) left out.
		if(newMessages) {
			setMessages(newmsgs);
		}
		return newMessages;
	}
	
	public void setMessages(JSONArray messages) {
		mSettings.edit().putString(PREF_MESSAGES, messages.toString()).commit();
	}
	
	public JSONArray getMessages() {
		return getMessages(true);
	}
	public void deleteMessage(JSONObject item) {
		JSONArray newmsgs = getMessages(false);
		JSONArray newnews = new JSONArray();
		for(int i = 0; i < newmsgs.length(); i++) {
			try {
				JSONObject msg = newmsgs.getJSONObject(i);
				// Every stored message with the same time as item is removed. The filtered list is
				// written back even when nothing matched.
				if(msg.optLong("time") != item.optLong("time")) {
					newnews.put(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		setMessages(newnews);
	}

	public JSONArray getMessages(boolean purge) {
		JSONArray messages = new JSONArray();
		try {
			// Dividing by 1000 gives seconds since the epoch, so end_date is compared as a value
			// in seconds.
			long current_millis = new Date().getTime() / 1000;
			boolean needToBePurged = false;
			JSONArray storedMessages = new JSONArray(mSettings.getString(PREF_MESSAGES, "[]"));
			for(int i = 0; i < storedMessages.length(); i++) {
				JSONObject msg = storedMessages.getJSONObject(i);
				// getLong throws when end_date is missing or not a number. The outer catch then
				// ends the loop, returns the messages gathered so far and skips the purge.
				if(current_millis < msg.getLong("end_date")) {
					messages.put(msg);
				}
				else
					needToBePurged = true;
			}
			if(purge && needToBePurged) {
				setMessages(messages);
			}
		} catch (JSONException e) {
		}
		return messages;
	}
}
