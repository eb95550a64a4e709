/*
 * Follows the UPNS connection through the library's start and stop calls. That covers the
 * foreground UPNSService, its keep-alive and reconnect alarms in AlarmManager, reconnection with
 * back-off after the broker goes away, and the switch between UPNS and GCM through
 * changePushService. Alarms are found by the action of the intent saved in each scheduled
 * PendingIntent. The reconnect test calls host.advance in 70-second steps to get past backed-off
 * retries.
 */
package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pushstub.PushServers;
import pushstub.ReceiverServer;

/** The UPNS connection, started and stopped through the library's calls, and changePushService. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceJobsTest extends PushLibraryTestBase {

	@Before
	public void setUp() throws Exception {
		// The host is booted before each test, ahead of any registration.
		host.boot();
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent holds an intent with the given action,
	 * or null; alarms without a PendingIntent are skipped.
	 */
	private ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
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
		// A reconnect set for ten seconds from now gives about 10000.
		return retry == null ? -1 : retry.getTriggerAtMs() - System.currentTimeMillis();
	}

	@Test
	public void thePushServiceConnectsWithThePsidKeepsAliveAndStops() throws Exception {
		String psid = registerUser("user10");
		// registration starts the push service: client id and topic are the PSID
		awaitConnection(psid);
		// The running UPNSService is in the foreground with a notification that has a small icon.
		assertNotNull(shadowOf(host.service(UPNSService.class)).getLastForegroundNotification().getSmallIcon());
		assertEquals(servers.upnsUrl(), stored("UPNS_SERVER_URL"));
		// The keep-alive alarm repeats every 600000 ms, that is ten minutes.
		assertEquals(600000L, alarm("ACTION_UPNS_KEEPALIVE").getIntervalMs());

		push.stopPushService(app);
		assertTrue(until(() -> UPNSService.mConnection == null && host.service(UPNSService.class) == null));
		// Stopping cancels both the keep-alive alarm and the START_PUSHSERVICE alarm.
		assertNull(alarm("ACTION_UPNS_KEEPALIVE"));
		assertNull(alarm(app.getPackageName() + ".START_PUSHSERVICE"));

		push.runPushAgent(app);
		awaitConnection(psid);
		push.upnsSubscribe(app);
		host.run(300);
		// runPushAgent restarts the connection, and upnsSubscribe leaves the PSID subscribed on a
		// connected client.
		assertTrue(servers.upns().hasSubscriber(psid) && UPNSService.mConnection.isConnected());

		push.stopPushAgent(app);
		assertTrue(until(() -> UPNSService.mConnection == null && host.service(UPNSService.class) == null));
	}

	@Test
	public void aLostBrokerIsRetriedWithBackOffReallocatedAfterRepeatedFailuresAndResubscribed() throws Exception {
		Properties p = new Properties();
		// A free port is found by opening and closing a ServerSocket. Both server sets below then
		// use the same UPNS port, so the stored UPNS URL still reaches the second broker.
		try (ServerSocket s = new ServerSocket(0)) {
			p.setProperty("upns.port", String.valueOf(s.getLocalPort()));
		}
		p.setProperty("receiver.port", "0");
		p.setProperty("log.port", "0");
		// servers of this test's own, as it stops their broker
		PushServers first = servers = PushServers.start(p);
		PushServers second = null;
		try {
			// a server of protocol version 4.1, as the app's Manifest.xml <version> would name it
			push.getPushConfigInfo(app).setVersion("4.1");
			String psid = registerUser("user10b");
			awaitConnection(psid);

			// the first retry comes at once, the next ones are backed off by ten seconds and more
			first.upns().stop();
			// Waits until the scheduled reconnect lies at least 9 s ahead, which allows for time
			// that passes before the check.
			assertTrue(until(() -> retryIn() >= 9000));
			assertEquals(0, first.receiver().reallocations());
			// Up to 20 steps of 70 s, 1400 s in all, until the repeated failures make the box ask
			// the receiver to reallocate a broker.
			for (int i = 0; i < 20 && first.receiver().reallocations() == 0; i++) {
				host.advance(70000);
				host.run(100);
			}
			assertTrue(first.receiver().reallocations() >= 1);
			// The reallocation hands back the same URL, so the stored UPNS_SERVER_URL is
			// unchanged.
			assertEquals(first.upnsUrl(), stored("UPNS_SERVER_URL"));

			second = servers = PushServers.start(p);
			// Up to five more 70 s steps let the reconnect reach the new broker on the same port
			// and subscribe the PSID.
			for (int i = 0; i < 5 && !second.upns().hasSubscriber(psid); i++) {
				host.advance(70000);
				host.run(100);
			}
			awaitConnection(psid);
		} finally {
			first.close();
			if (second != null) {
				second.close();
			}
		}
	}

	@Test
	public void changingTheTypeUnregistersTheOldOneAndRegistersTheNewOne() throws Exception {
		FirebaseApp.initializeApp(app); // as the FCM host does at the start of the process
		ReceiverServer receiver = servers.receiver();
		String upnsPsid = registerUser("user11");
		assertEquals("UPNS", receiver.device(upnsPsid).pnsid);

		push.changePushService(app, new JSONObject().put("EDIT_PUSH_TYPE", "GCM"));
		assertTrue(await(".REG_SERVICE_AND_USER_FOR_CHANGE").contains("RESULT_CODE=200"));
		// The change deletes the old UPNS device and clears UPNS_PSID before the GCM registration
		// carries user11 over.
		assertNull(receiver.device(upnsPsid));
		assertEquals("", stored("UPNS_PSID"));
		String gcmPsid = stored("GCM_PSID");
		assertEquals("GCM", receiver.device(gcmPsid).pnsid);
		assertEquals("user11", receiver.device(gcmPsid).cuid);
		assertEquals("GCM", stored("EDIT_PUSH_TYPE"));
		// The new type is stored under both EDIT_PUSH_TYPE and API_TYPE and becomes the config's
		// push type.
		assertEquals("GCM", stored("API_TYPE"));
		assertEquals("GCM", push.getPushConfigInfo(app).getPushType());
	}

	@Test
	public void theSameOrNoTypeChangesNothing() throws Exception {
		ReceiverServer receiver = servers.receiver();
		int devices = receiver.devices().size();
		push.changePushService(app, new JSONObject().put("EDIT_PUSH_TYPE", "UPNS"));
		push.changePushService(app, new JSONObject().put("CUID", "user11b"));
		// Runs the host for a second with nothing to wait for, so any work the two calls started
		// would have finished.
		idle(() -> false, 1000);
		// Neither the same type nor a missing type stores anything, changes the config or adds a
		// device.
		assertEquals("", stored("EDIT_PUSH_TYPE"));
		assertEquals("UPNS", push.getPushConfigInfo(app).getPushType());
		assertEquals(devices, receiver.devices().size());
	}
}
