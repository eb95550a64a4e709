package com.evtavik.stbPush;

import com.evtavik.stbPush.start.AgentHost;

import java.io.File;
import java.io.IOException;
import java.net.URI;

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

	/** Empties the agent's folders and writes the server list; returns a host for this test. */
	public static AgentHost freshBox() throws IOException {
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
