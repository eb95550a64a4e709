/*
 * Stand-in for Firebase's client (FCM's servers can't be reached here): a message as the FCM host
 * hands it to the app, read from the extras of its intent. Extras named "google.*", "from",
 * "collapse_key" and "message_type" describe the message; every other string extra is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Bundle extras;

	public RemoteMessage(Bundle extras) {
		this.extras = extras == null ? new Bundle() : extras;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			if (value instanceof String && !key.startsWith("google.") && !key.equals("from")
					&& !key.equals("collapse_key") && !key.equals("message_type")) {
				data.put(key, (String) value);
			}
		}
		return data;
	}

	public String getCollapseKey() {
		return extras.getString("collapse_key");
	}

	public String getFrom() {
		return extras.getString("from");
	}

	public String getMessageId() {
		return extras.getString("google.message_id");
	}

	public String getMessageType() {
		return extras.getString("message_type");
	}

	public String getTo() {
		return extras.getString("google.to");
	}

	public long getSentTime() {
		return extras.getLong("google.sent_time");
	}

	public int getTtl() {
		return extras.getInt("google.ttl");
	}
}
