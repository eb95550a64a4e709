package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evtavik.stbPush.IPushAgentServiceToUIApp;
import com.evtavik.stbPush.TestBox;
import com.evtavik.stbPush.manager.PushAgentRegistManager;
import com.evtavik.stbPush.utils.JsonUtil;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import m.client.push.library.service.OffmessageConnectTask;
import m.client.push.library.service.UPNSService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Receipt and read confirmation and the manual MQTT ack; the messages that waited offline. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends PushLibraryTestBase {
	private static final String UI = "com.evtavik.ui13";
	/** The messages that the UI app bound to the agent gets. */
	private final List<String> ui = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		host.boot();
		host.bindAgent().registerPASCallback(new IPushAgentServiceToUIApp.Stub() {
			@Override
			public void onPASReceive(String msgid, String message, String psid) {
				ui.add(message);
			}

			@Override
			public void onPASPushActionReceive(String action, String resultCode, String resultMsg) {
			}
		});
		// a UI app registered with the agent (registerPUSHService does this while UPNS runs)
		PushAgentRegistManager.getInstance().addAppRegisterService(UI);
	}

	@After
	public void tearDown() throws Exception {
		PushAgentRegistManager.getInstance().removeAppRegisterService(UI);
	}

	private long count(String message) {
		return arrived.stream().filter(i -> i.getStringExtra("JSON").contains("\"MESSAGE\":\"" + message + "\"")).count();
	}

	@Test
	public void theAppConfirmsReceiptAndReadingAndInManualModeAcksTheMqttMessage() throws Exception {
		// manual receive confirm, as <agent-receive-confirm>manual</agent-receive-confirm> sets it
		push.getPushConfigInfo(app).setReceiveConfirmType("manual");
		String psid = registerUser("user7");
		awaitConnection(psid);

		TestBox.sendPush(servers, "user7", "acked");
		assertTrue(until(() -> arrived.size() == 1));
		push.upnsMessageReceiveConfirm(app, arrived.get(0).getStringExtra("UPNSMESSAGEID"));
		host.pump();
		TestBox.sendPush(servers, "user7", "not acked");

		String json = arrived.get(0).getStringExtra("JSON");
		String seqNo = new JSONObject(json).getString("SEQNO");
		push.pushMessageReceiveConfirm(app, json);
		assertTrue(await(".RECEIVE_CONFIRM").contains("RESULT_CODE=200"));
		assertEquals("RECEIVED", servers.receiver().message(seqNo).status.get(psid));
		push.pushMessageReadConfirm(app, json);
		assertTrue(await(".READ_CONFIRM").contains("RESULT_CODE=200"));
		assertEquals("READ", servers.receiver().message(seqNo).status.get(psid));

		// the broker sends the unacknowledged message again, the acknowledged one not
		assertTrue(until(() -> count("not acked") == 2));
		assertEquals(1, count("acked"));
	}

	@Test
	public void theMqttAckNeedsTheManualMode() throws Exception {
		// the receive-confirm type is "auto" unless the settings say otherwise: no ack is sent
		push.upnsMessageReceiveConfirm(app, "1");
		host.pump();
		assertNull(host.service(UPNSService.class));
	}

	@Test
	public void waitingMessagesAreDeliveredOfflineAndTheLinkEndsAfter180Seconds() throws Exception {
		// registered, but the push service never ran (only the main looper runs): the messages wait at the UPNS server
		init();
		push.registerServiceAndUser(app, JsonUtil.setRegisterPushServiceAUser(app, STB).put("CUID", "user13").put("DEVICE_ID", "device-user13"));
		assertTrue(idle(() -> completed.stream().anyMatch(c -> c.startsWith(".REG_SERVICE_AND_USER|")), 10000));
		String psid = push.getPushPsid(app);
		TestBox.sendPush(servers, "user13", "first while away");
		TestBox.sendPush(servers, "user13", "second while away");
		assertEquals(2, servers.upns().heldCount(psid));

		new OffmessageConnectTask(app, stored("UPNS_SERVER_URL"), psid).start();
		assertTrue(idle(() -> ui.size() >= 2, 10000));
		idle(() -> false, 500);
		assertEquals(List.of("first while away", "second while away"), ui);
		assertTrue(arrived.stream().allMatch(i -> (i.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0));
		assertEquals(0, servers.upns().heldCount(psid));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		TestBox.sendPush(servers, "user13", "after the link ended");
		idle(() -> false, 1000);
		assertEquals(2, ui.size());
	}
}
