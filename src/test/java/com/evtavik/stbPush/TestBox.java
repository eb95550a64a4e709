package com.evtavik.stbPush;

import com.evtavik.stbPush.manager.PushAgentRegistManager;
import com.evtavik.stbPush.start.AgentHost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;

import m.client.push.library.PushLibraryState;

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
		PushLibraryState.reset();
		Field apps = PushAgentRegistManager.class.getDeclaredField("mInstance");
		apps.setAccessible(true);
		apps.set(null, new PushAgentRegistManager());
		delete(new File(AgentHost.DATA_DIR));
		AgentHost.prepareBox(URI.create(servers().receiverUrl()).getPort(), URI.create(servers().upnsUrl()).getPort());
		return new AgentHost();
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
