package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evtavik.stbPush.IPushAgentServiceToUIApp;
import com.evtavik.stbPush.manager.PushAgentRegistManager;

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

import pushstub.PushServers;

/** L7: receipt and read confirmation and the manual MQTT ack; L13: the messages that waited offline. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {
	private static final String UI = "com.evtavik.ui13";
	private LibraryBox box;
	private PushServers servers;
	/** The UPNS_MESSAGE_ARRIVED intents, as a receiver of the app gets them. */
	private final List<Intent> arrived = new CopyOnWriteArrayList<>();
	/** The messages that the UI app bound to the agent gets. */
	private final List<String> ui = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		box = new LibraryBox(true);
		servers = LibraryBox.servers();
		LocalBroadcastManager.getInstance(box.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				arrived.add(intent);
			}
		}, new IntentFilter(box.pkg + ".UPNS_MESSAGE_ARRIVED"));
		box.host.bindAgent().registerPASCallback(new IPushAgentServiceToUIApp.Stub() {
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
		PushLibraryState.reset();
	}

	private long count(String message) {
		return arrived.stream().filter(i -> i.getStringExtra("JSON").contains("\"MESSAGE\":\"" + message + "\"")).count();
	}

	@Test
	public void theAppConfirmsReceiptAndReadingAndInManualModeAcksTheMqttMessage() throws Exception {
		// manual receive confirm, as <agent-receive-confirm>manual</agent-receive-confirm> sets it
		PushManager.getInstance().getPushConfigInfo(box.app).setReceiveConfirmType("manual");
		String psid = box.register("user7");
		assertTrue(box.run(() -> UPNSService.mConnection != null && UPNSService.mConnection.isConnected()));

		LibraryBox.push("user7", "acked");
		assertTrue(box.run(() -> arrived.size() == 1));
		PushManager.getInstance().upnsMessageReceiveConfirm(box.app, arrived.get(0).getStringExtra("UPNSMESSAGEID"));
		box.host.pump();
		LibraryBox.push("user7", "not acked");

		String json = arrived.get(0).getStringExtra("JSON");
		String seqNo = new JSONObject(json).getString("SEQNO");
		PushManager.getInstance().pushMessageReceiveConfirm(box.app, json);
		assertTrue(box.result(".RECEIVE_CONFIRM").contains("RESULT_CODE=200"));
		assertEquals("RECEIVED", servers.receiver().message(seqNo).status.get(psid));
		PushManager.getInstance().pushMessageReadConfirm(box.app, json);
		assertTrue(box.result(".READ_CONFIRM").contains("RESULT_CODE=200"));
		assertEquals("READ", servers.receiver().message(seqNo).status.get(psid));

		// the broker sends the unacknowledged message again, the acknowledged one not
		assertTrue(box.run(() -> count("not acked") == 2));
		assertEquals(1, count("acked"));
	}

	@Test
	public void confirmsOfAMessageTheServerDoesNotKnowReport404AndTheMqttAckNeedsTheManualMode() throws Exception {
		String json = new JSONObject().put("PSID", "UNKNOWN").put("CUID", "user7").put("SEQNO", "999999").toString();
		PushManager.getInstance().pushMessageReceiveConfirm(box.app, json);
		PushManager.getInstance().pushMessageReadConfirm(box.app, json);
		assertTrue(box.result(".RECEIVE_CONFIRM").contains("RESULT_CODE=40400"));
		assertTrue(box.result(".READ_CONFIRM").contains("RESULT_CODE=40400"));

		// the receive-confirm type is "auto" unless the settings say otherwise: no ack is sent
		PushManager.getInstance().upnsMessageReceiveConfirm(box.app, "1");
		box.host.pump();
		assertNull(box.host.service(UPNSService.class));
	}

	@Test
	public void waitingMessagesAreDeliveredOfflineAndTheLinkEndsAfter180Seconds() throws Exception {
		// registered, but the push service never ran: the messages wait at the UPNS server
		String psid = box.register("user13");
		LibraryBox.push("user13", "first while away");
		LibraryBox.push("user13", "second while away");
		assertEquals(2, servers.upns().heldCount(psid));

		new OffmessageConnectTask(box.app, box.stored("UPNS_SERVER_URL"), psid).start();
		assertTrue(LibraryBox.await(() -> ui.size() >= 2, 10000));
		LibraryBox.await(() -> false, 500);
		assertEquals(List.of("first while away", "second while away"), ui);
		assertEquals(0, servers.upns().heldCount(psid));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		LibraryBox.push("user13", "after the link ended");
		LibraryBox.await(() -> false, 1000);
		assertEquals(2, ui.size());
	}
}
