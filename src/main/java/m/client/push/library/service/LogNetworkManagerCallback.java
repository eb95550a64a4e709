package m.client.push.library.service;

/**
 * Result of a LogNetworkManager request.
 */
public interface LogNetworkManagerCallback {
	void onResult(boolean result);

	void onResultObject(String result);
}
