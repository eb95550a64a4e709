package com.evtavik.stbPush;

import com.evtavik.stbPush.manager.PushAgentRegistManager;
import com.evtavik.stbPush.start.AgentHost;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import m.client.push.library.PushLibraryState;
import org.json.JSONObject;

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

	/** Sends a push to a user as a person does with the README's curl lines: an auth key, then the message. */
	public static void sendPush(PushServers to, String cuid, String message) throws Exception {
		String key = post(to, "asking_authorization.ctl", "APP_ID=shell&CUID=admin").getJSONArray("BODY").getJSONObject(0).getString("AUTHKEY");
		post(to, "rcv_register_message.ctl", "AUTHKEY=" + key + "&CUID=" + cuid + "&MESSAGE=" + URLEncoder.encode(message, "UTF-8"));
	}

	private static JSONObject post(PushServers to, String ctl, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(to.receiverUrl() + ctl).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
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
