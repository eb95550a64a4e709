package com.evtavik.stbPush.start;

import com.evtavik.stbPush.IPushAgentServiceToUIApp;
import com.evtavik.stbPush.IUIAppToPushAgentService;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the agent on its Robolectric host, used as a UI app uses it. Not a test; run it with
 * the README's start command (system properties receiver.port, upns.port, agent.package,
 * agent.stbId, agent.seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class AgentStart {

	@Test
	public void run() throws Exception {
		AgentHost.prepareBox(Integer.getInteger("receiver.port", 18080), Integer.getInteger("upns.port", 11883));
		if (Boolean.getBoolean("agent.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
		AgentHost host = new AgentHost();
		host.boot();
		IUIAppToPushAgentService agent = host.bindAgent();

		final ConcurrentLinkedQueue<String> toAck = new ConcurrentLinkedQueue<>();
		agent.registerPASCallback(new IPushAgentServiceToUIApp.Stub() {
			@Override
			public void onPASReceive(String msgid, String message, String psid) {
				System.out.println("[UI] onPASReceive msgid=" + msgid + " message=" + message + " psid=" + psid);
				toAck.add(msgid);
			}

			@Override
			public void onPASPushActionReceive(String action, String resultCode, String resultMsg) {
				System.out.println("[UI] onPASPushActionReceive action=" + action + " result=" + resultCode + " message=" + resultMsg);
			}
		});
		// The agent starts its UPNS service 20 s after it is created.
		host.advance(21000);
		host.run(3000);
		agent.registerPUSHService(System.getProperty("agent.package", "com.evtavik.ui"), System.getProperty("agent.stbId", "STB0001"));

		long end = System.nanoTime() + Long.getLong("agent.seconds", 120L) * 1000000000L;
		while (System.nanoTime() < end) {
			host.run(200);
			String msgid;
			while ((msgid = toAck.poll()) != null) {
				agent.receiveMessageAck(msgid);
			}
		}
	}
}
