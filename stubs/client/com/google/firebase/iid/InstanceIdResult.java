/*
 * Stand-in for Firebase's client (FCM's servers can't be reached here): an instance id and its
 * token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
	String getId();

	String getToken();
}
