package com.evtavik.stbPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtavik.stbPush.start.AgentHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {
	private AgentHost host;
	private IUIAppToPushAgentService agent;
	private final List<String> actions = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();

	@Before
	public void startAgent() throws Exception {
		host = TestBox.freshBox();
		host.boot();
		agent = host.bindAgent();
		agent.registerPASCallback(new IPushAgentServiceToUIApp.Stub() {
			@Override
			public void onPASReceive(String msgid, String message, String psid) {
				messages.add(msgid + "|" + message + "|" + psid);
			}

			@Override
			public void onPASPushActionReceive(String action, String resultCode, String resultMsg) {
				actions.add(action + "|" + resultCode + "|" + resultMsg);
			}
		});
		host.advance(21000);
		host.run(2000);
	}

	private void waitFor(List<String> list) {
		for (int i = 0; i < 100 && list.isEmpty(); i++) {
			host.run(100);
		}
	}

	@Test
	public void registerPushServiceRegistersTheBoxAndReportsToTheUi() throws Exception {
		agent.registerPUSHService("com.evtavik.ui", "STB0001");
		waitFor(actions);
		assertTrue(new File(AgentHost.DATA_DIR, "files/com.evtavik.ui").exists());
		assertTrue(actions.get(0), actions.get(0).startsWith(".REG_SERVICE_AND_USER|{RESULT_CODE=200"));
		assertEquals(1, TestBox.servers().receiver().devices().size());
	}
}
