/*
 * Sets the push library's static holders back: the MQTT connection and reconnect state, config and
 * init flags, receiver maps, stored ids, singletons and logging switches. Public fields are
 * assigned directly, private ones through set by reflection. TestBox.freshBox calls reset before
 * each box and PushLibraryTestBase after each test.
 */
package m.client.push.library;

import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;

import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.service.LogNetworkManager;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;

/**
 * Puts the library's static state back to that of a new process, since Robolectric keeps statics
 * from one test to the next while each test gets a new Application.
 */
public final class PushLibraryState {
	private PushLibraryState() {
	}

	public static void reset() throws Exception {
		// A live connection is disconnected before its field is cleared, so no client keeps
		// running unreferenced; disconnect(0) gives it no time to finish work.
		if (UPNSService.mConnection != null) {
			try {
				UPNSService.mConnection.disconnect(0);
			} catch (Exception ignored) {
				// already gone
			}
		}
		UPNSService.mConnection = null;
		UPNSService.mConnectTask = null;
		UPNSService.mReconnectCount = 0;
		set(UPNSService.class, "mPushConfigInfo", null);
		set(UPNSService.class, "isConnecting", false);
		set(PushManager.getInstance(), "mIsInitialised", false); // a dropped PushManager's finalize would clear the config
		PushHandler.isPushInit = false;
		PushHandler.sGcmRegType = PushHandler.REG_SERVICE_ONLY;
		PushConstants.GCM_SENDER_ID = "";
		PushHandler.getInstance().removePushConfigInfo();
		set(LocalBroadcastManager.class, "mInstance", null);
		PushUtils.getObjectBroadCasstReceiver().clear();
		PushUtils.putObjectAndroidManifestReceiver(".ACTION_COMPLETED", null);
		PushUtils.putObjectAndroidManifestReceiver(".UPNS_MESSAGE_ARRIVED", null);
		PushUtils.mHashMap.clear();
		PushUtils.setStbId(null);
		PushUtils.setStbDeviceId(null);
		ReceiverService.mPushRegTask = null;
		set(ReceiverService.class, "retrycount", 0);
		set(FirebaseApp.class, "defaultApp", null);
		set(LogNetworkManager.class, "instance", null);
		// Debug output goes off and file logging is disabled, so the next test writes no push log
		// file until it switches it on.
		PushLog.setDebugOn(false);
		PushLog.setUseFileLogDisable();
	}

	/**
	 * A Class owner means a static field of that class, any other owner an instance field of its
	 * runtime class; getDeclaredField looks only at that class, not its superclasses.
	 */
	static void set(Object owner, String name, Object value) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner instanceof Class ? null : owner, value);
	}
}
