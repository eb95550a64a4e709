package com.evtavik.stbPush;

import com.evtavik.stbPush.manager.PushAgentRegistManager;
import com.evtavik.stbPush.start.AgentHost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;

import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;

import java.util.Map;

import m.client.push.library.PushHandler;
import m.client.push.library.PushManager;
import m.client.push.library.service.ReceiverService;
import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;

import pushstub.PushServers;

/** The stand-in servers, started once for all tests, and a fresh box pointing at them. */
public final class TestBox {
	private static PushServers servers;

	private TestBox() {
	}

	public static synchronized PushServers servers() throws IOException {
		if (servers == null) {
			servers = PushServers.startOnFreePorts();
		}
		return servers;
	}

	/**
	 * As after a restart of the box: the process's state is gone (Robolectric keeps static fields
	 * from test to test, but drops the main looper's pending results), the agent's folders are
	 * empty and the server list is written. Returns a host for this test.
	 */
	public static AgentHost freshBox() throws Exception {
		setStatic(PushAgentRegistManager.class, "mInstance", new PushAgentRegistManager());
		if (UPNSService.mConnection != null) {
			try {
				UPNSService.mConnection.disconnect(0);
			} catch (Exception ignored) {
			}
		}
		UPNSService.mConnection = null;
		UPNSService.mConnectTask = null;
		UPNSService.mReconnectCount = 0;
		setStatic(UPNSService.class, "isConnecting", false);
		setStatic(UPNSService.class, "mPushConfigInfo", null);
		ReceiverService.mPushRegTask = null;
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		PushUtils.getObjectBroadCasstReceiver().clear();
		((Map<?, ?>) getStatic(PushUtils.class, "mObjectMessageArrived")).clear();
		setStatic(PushHandler.class, "isPushInit", false);
		PushHandler.getInstance().removePushConfigInfo();
		Field initialised = PushManager.class.getDeclaredField("mIsInitialised");
		initialised.setAccessible(true);
		initialised.set(PushManager.getInstance(), false);
		setStatic(FirebaseApp.class, "defaultApp", null);
		PushUtils.setStbDeviceId(null);
		delete(new File(AgentHost.DATA_DIR));
		AgentHost.prepareBox(URI.create(servers().receiverUrl()).getPort(), URI.create(servers().upnsUrl()).getPort());
		return new AgentHost();
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
