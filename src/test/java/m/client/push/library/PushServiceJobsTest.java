package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.net.ServerSocket;
import java.util.Properties;

import m.client.push.library.service.UPNSService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pushstub.PushServers;
import pushstub.ReceiverServer;

/** L10: the UPNS connection, started and stopped through the library's calls; L11: changePushService. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceJobsTest {
	private LibraryBox box;

	@Before
	public void setUp() throws Exception {
		box = new LibraryBox(true);
	}

	@After
	public void tearDown() throws Exception {
		PushLibraryState.reset();
	}

	private boolean connected(PushServers servers, String psid) {
		return box.run(() -> servers.upns().hasSubscriber(psid) && UPNSService.mConnection != null
				&& UPNSService.mConnection.isConnected());
	}

	private ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) box.app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Milliseconds from now (wall clock) to the scheduled reconnect; -1 without one. */
	private long retryIn() {
		ScheduledAlarm retry = alarm("ACTION_UPNS_RECONNECT");
		return retry == null ? -1 : retry.getTriggerAtMs() - System.currentTimeMillis();
	}

	@Test
	public void thePushServiceConnectsWithThePsidKeepsAliveAndStops() throws Exception {
		PushServers servers = LibraryBox.servers();
		String psid = box.register("user10");
		// registration starts the push service: client id and topic are the PSID
		assertTrue(connected(servers, psid));
		assertEquals(psid, UPNSService.mMqttClientId);
		assertEquals(servers.upnsUrl(), box.stored("UPNS_SERVER_URL"));
		assertEquals(600000L, alarm("ACTION_UPNS_KEEPALIVE").getIntervalMs());

		PushManager.getInstance().stopPushService(box.app);
		assertTrue(box.run(() -> UPNSService.mConnection == null && box.host.service(UPNSService.class) == null));
		assertNull(alarm("ACTION_UPNS_KEEPALIVE"));
		assertNull(alarm(box.pkg + ".START_PUSHSERVICE"));

		PushManager.getInstance().runPushAgent(box.app);
		assertTrue(connected(servers, psid));
		PushManager.getInstance().upnsSubscribe(box.app);
		box.host.run(300);
		assertTrue(servers.upns().hasSubscriber(psid) && UPNSService.mConnection.isConnected());

		PushManager.getInstance().stopPushAgent(box.app);
		assertTrue(box.run(() -> UPNSService.mConnection == null && box.host.service(UPNSService.class) == null));
	}

	@Test
	public void aLostBrokerIsRetriedWithBackOffReallocatedAfterRepeatedFailuresAndResubscribed() throws Exception {
		Properties p = new Properties();
		try (ServerSocket s = new ServerSocket(0)) {
			p.setProperty("upns.port", String.valueOf(s.getLocalPort()));
		}
		p.setProperty("receiver.port", "0");
		p.setProperty("log.port", "0");
		PushServers first = PushServers.start(p);
		PushServers second = null;
		try {
			// a server of protocol version 4.1, as the app's Manifest.xml <version> would name it
			PushManager.getInstance().getPushConfigInfo(box.app).setVersion("4.1");
			String psid = box.register("user10b", first);
			assertTrue(connected(first, psid));

			// the first retry comes at once, the next ones are backed off by ten seconds and more
			first.upns().stop();
			assertTrue(box.run(() -> retryIn() >= 9000));
			assertEquals(0, first.receiver().reallocations());
			for (int i = 0; i < 20 && first.receiver().reallocations() == 0; i++) {
				box.host.advance(70000);
				box.host.run(100);
			}
			assertTrue(first.receiver().reallocations() >= 1);
			assertEquals(first.upnsUrl(), box.stored("UPNS_SERVER_URL"));

			second = PushServers.start(p);
			for (int i = 0; i < 5 && !second.upns().hasSubscriber(psid); i++) {
				box.host.advance(70000);
				box.host.run(100);
			}
			assertTrue(connected(second, psid));
		} finally {
			first.close();
			if (second != null) {
				second.close();
			}
		}
	}

	@Test
	public void changingTheTypeUnregistersTheOldOneAndRegistersTheNewOne() throws Exception {
		FirebaseApp.initializeApp(box.app); // as the FCM host does at the start of the process
		ReceiverServer receiver = LibraryBox.servers().receiver();
		String upnsPsid = box.register("user11");
		assertEquals("UPNS", receiver.device(upnsPsid).pnsid);

		PushManager.getInstance().changePushService(box.app, new JSONObject().put("EDIT_PUSH_TYPE", "GCM"));
		assertTrue(box.result(".REG_SERVICE_AND_USER_FOR_CHANGE").contains("RESULT_CODE=200"));
		assertNull(receiver.device(upnsPsid));
		assertEquals("", box.stored("UPNS_PSID"));
		String gcmPsid = box.stored("GCM_PSID");
		assertEquals("GCM", receiver.device(gcmPsid).pnsid);
		assertEquals("user11", receiver.device(gcmPsid).cuid);
		assertEquals("GCM", box.stored("EDIT_PUSH_TYPE"));
		assertEquals("GCM", box.stored("API_TYPE"));
		assertEquals("GCM", PushManager.getInstance().getPushConfigInfo(box.app).getPushType());
	}

	@Test
	public void theSameOrNoTypeChangesNothing() throws Exception {
		ReceiverServer receiver = LibraryBox.servers().receiver();
		int devices = receiver.devices().size();
		PushManager.getInstance().changePushService(box.app, new JSONObject().put("EDIT_PUSH_TYPE", "UPNS"));
		PushManager.getInstance().changePushService(box.app, new JSONObject().put("CUID", "user11b"));
		LibraryBox.await(() -> false, 1000);
		assertEquals("", box.stored("EDIT_PUSH_TYPE"));
		assertEquals("UPNS", PushManager.getInstance().getPushConfigInfo(box.app).getPushType());
		assertEquals(devices, receiver.devices().size());
	}
}
