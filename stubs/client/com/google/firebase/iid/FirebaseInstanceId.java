/*
 * Stand-in for Firebase's client (FCM's servers can't be reached here). It hands out one instance
 * id for this install, kept in the app's preferences until deleteInstanceId, and tokens made from
 * it, which the stand-in receiver server takes as the device's FCM address.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
	private static final String PREFS = "firebase_instance_id";
	private static final String KEY_ID = "id";

	private final SharedPreferences prefs;

	private FirebaseInstanceId(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static FirebaseInstanceId getInstance() {
		return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
	}

	public synchronized String getId() {
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}

	/** The token for a sender and scope; blocking, as the FCM client's is. */
	public String getToken(String senderId, String scope) throws IOException {
		return getId() + ":" + scope + ":" + senderId;
	}

	public Task<InstanceIdResult> getInstanceId() {
		final String id = getId();
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getToken() {
				return id + ":FCM";
			}
		});
	}

	public synchronized void deleteInstanceId() throws IOException {
		prefs.edit().remove(KEY_ID).commit();
	}
}
