/*
 * Drives each public PushManager job against the local receiver and UPNS servers and checks both
 * sides: the record the receiver server keeps for the box's PSID, and what the library keeps in
 * its own storage. Most tests register first through the base class's init(), registerPushService
 * or registerUser. They then wait on the completion named by the job's action suffix and check its
 * RESULT_CODE. Jobs that need a live UPNS connection wait for it on the PSID with awaitConnection.
 * The afternoon test changes the JVM-wide default time zone, so it restores that zone in a finally
 * block.
 */
package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import m.client.push.library.common.PushLog;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushstub.ReceiverServer;

/** The push library's jobs, each through PushManager against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerJobsTest extends PushLibraryTestBase {

	@Test
	public void initPushServerLoadsTheAssetConfigAndStoresTheCustomServers() throws Exception {
		push.initPushServer(app, serverList(), STB);
		PushConfigInfo config = push.getPushConfigInfo(app);
		assertEquals("UPNS", config.getPushType());
		assertEquals("inapp", config.getUpnsServiceType());
		assertEquals(servers.receiverUrl(), config.getReceiverServerUrl());
		assertEquals(servers.receiverUrl(), stored("RECEIVER_SERVER_URL"));
		// The custom receiver URL is kept without the trailing slash that receiverUrl() carries,
		// so the slash is added back before comparing.
		assertEquals(servers.receiverUrl(), stored("CUSTOM_RECEIVER_SERVER_URL") + "/");
		assertEquals(servers.upnsUrl(), stored("CUSTOM_UPNS_SERVER_URL"));
		assertEquals(STB, stored("STB_ID"));
	}

	@Test
	public void aLaterCallKeepsTheReceiverUrlAndStbIdThatItDoesNotGive() throws Exception {
		init();
		push.initPushServer(app, new JSONObject().put("STB_ID", STB)); // no custom receiver URL
		// The receiver URL from the earlier init() survives a call that leaves it out; the
		// registration below depends on it.
		assertEquals(servers.receiverUrl(), push.getPushConfigInfo(app).getReceiverServerUrl());

		push.registerPushService(app, STB, "Living room");
		assertTrue(await(".REG_PUSHSERVICE").contains("RESULT_CODE=200"));
		assertEquals(STB, stored("STB_ID"));
		// The registration under the given STB id also brings up the UPNS connection for the new
		// PSID.
		awaitConnection(push.getPushPsid(app));
	}

	@Test
	public void registerAndUnregisterPushServiceRegisterTheGuestBoxAndStopUpns() throws Exception {
		init();
		push.registerPushService(app);
		assertTrue(await(".REG_PUSHSERVICE").contains("RESULT_CODE=200"));
		String psid = push.getPushPsid(app);
		// With no user registered, the server records the box under the CUID GUEST and the base
		// class's DEVICE id.
		assertEquals("GUEST", servers.receiver().device(psid).cuid);
		assertEquals(DEVICE, servers.receiver().device(psid).deviceId);
		awaitConnection(psid);

		push.unregisterPushService(app);
		assertTrue(await(".UNREG_PUSHSERVICE").contains("RESULT_CODE=200"));
		// Unregistering deletes the device on the server, clears the local PSID to an empty string
		// and stops UPNSService.
		assertNull(servers.receiver().device(psid));
		assertEquals("", push.getPushPsid(app));
		assertNull(host.service(UPNSService.class));
	}

	@Test
	public void registerServiceAndUserRegistersTheUserAndConnectsToUpns() throws Exception {
		// The status is 2 before any registration and 0 once the service and user are registered.
		assertEquals(2, push.getPushRegStatus(app));
		String psid = registerUser(USER);
		assertEquals(USER, servers.receiver().device(psid).cuid);
		assertEquals(USER, push.getPushCuid(app));
		assertEquals(0, push.getPushRegStatus(app));
		// The UPNS URL that the receiver hands back during registration is stored locally under
		// UPNS_SERVER_URL.
		assertEquals(servers.upnsUrl(), stored("UPNS_SERVER_URL"));
		awaitConnection(psid);
	}

	@Test
	public void registerAndUnregisterPushUserChangeTheBoxUser() throws Exception {
		init();
		push.registerPushService(app);
		assertTrue(await(".REG_PUSHSERVICE").contains("RESULT_CODE=200"));
		String psid = push.getPushPsid(app);

		push.registerPushUser(app, USER, "Living room");
		assertTrue(await(".REG_USER").contains("RESULT_CODE=200"));
		assertEquals(USER, servers.receiver().device(psid).cuid);
		assertEquals(USER, push.getPushCuid(app));

		push.unregisterPushUser(app, USER, "Living room");
		assertTrue(await(".UNREG_USER").contains("RESULT_CODE=200"));
		// Removing the user falls back to GUEST, both on the server and in the local CUID, instead
		// of leaving it empty.
		assertEquals("GUEST", servers.receiver().device(psid).cuid);
		assertEquals("GUEST", push.getPushCuid(app));
	}

	@Test
	public void registerPushServiceOfARegisteredBoxChecksItAndReportsAlive() throws Exception {
		String psid = registerUser(USER);
		long before = servers.receiver().device(psid).lastAliveAt;

		// Registering again while a PSID is stored becomes a service check (IS_REGISTERED_SERVICE)
		// followed by an alive report, which moves lastAliveAt past the value saved above.
		push.registerPushService(app);
		String result = await(".IS_REGISTERED_SERVICE");
		assertTrue(result, result.contains("RESULT_CODE=200"));
		assertTrue(host.runUntil(() -> servers.receiver().device(psid).lastAliveAt > before, 5000));
		assertEquals(psid, push.getPushPsid(app));

		PushUtils.setStringToStorage("0", "0", app); // no check date stored: the box is checked once
		push.registerPushService(app);
		assertTrue(await(".IS_REGISTERED_SERVICE").contains("RESULT_CODE=200"));
		// After a further second of running, no second IS_REGISTERED_SERVICE completion may show
		// up, so the check ran only once.
		host.run(1000);
		assertTrue(completed.toString(), completed.stream().noneMatch(c -> c.startsWith(".IS_REGISTERED_SERVICE")));
	}

	@Test
	public void sendPushMessageReachesTheBoxOfTheTargetUser() throws Exception {
		String psid = registerUser(USER);
		awaitConnection(psid);

		push.sendPushMessage(app, "Hello box", "ext-1", USER, "0001");
		assertTrue(await(".SEND_MESSAGE").contains("RESULT_CODE=200"));
		assertTrue(until(() -> !arrived.isEmpty()));
		// The delivered intent carries the decrypted message as JSON under JSON_DECRYPT, and its
		// SEQNO finds what the server sent.
		JSONObject message = new JSONObject(arrived.get(0).getStringExtra("JSON_DECRYPT"));
		assertEquals("Hello box", message.getString("MESSAGE"));
		assertEquals(psid, message.getString("PSID"));
		assertEquals(USER, message.getString("CUID"));
		assertEquals("ext-1", message.getString("EXT"));
		ReceiverServer.Message sent = servers.receiver().message(message.getString("SEQNO"));
		// A user-targeted send is recorded on the server with the target "CUID:" followed by the
		// user id.
		assertEquals("CUID:" + USER, sent.target);
		assertEquals("0001", sent.fields.get("SERVICECODE"));
	}

	@Test
	public void anAfternoonMessageIsDatedAtItsOwnHour() throws Exception {
		registerUser(USER);
		TimeZone zone = TimeZone.getDefault();
		// a zone in which it is now three in the afternoon
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - LocalTime.now(ZoneOffset.UTC).getHour())));
		try {
			push.sendPushMessage(app, "afternoon 1", "", USER, "0001");
			assertTrue(await(".SEND_MESSAGE").contains("RESULT_CODE=200"));
			// The overload without a service code is checked as well as the four-argument one.
			push.sendPushMessage(app, "afternoon 2", "", USER);
			assertTrue(await(".SEND_MESSAGE").contains("RESULT_CODE=200"));
			for (ReceiverServer.Message m : servers.receiver().messages()) {
				if (m.text.startsWith("afternoon")) {
					// SimpleDateFormat takes the new default zone, so a RESERVEDDATE that is off
					// by whole hours lands outside the one-minute window.
					long at = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(m.fields.get("RESERVEDDATE")).getTime();
					assertTrue(m.fields.toString(), Math.abs(System.currentTimeMillis() - at) < 60000);
				}
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void registerAndUnregisterUserGroupChangeTheGroupMembers() throws Exception {
		registerUser(USER);
		push.registerUserGroup(app, "G-LIB");
		assertTrue(await(".REG_GROUP").contains("RESULT_CODE=200"));
		assertTrue(servers.receiver().groupMembers("G-LIB").contains(USER));

		push.unregisterUserGroup(app, "G-LIB");
		assertTrue(await(".UNREG_GROUP").contains("RESULT_CODE=200"));
		assertFalse(servers.receiver().groupMembers("G-LIB").contains(USER));
	}

	@Test
	public void initBadgeNoSetsTheServerBadgeAndSetDeviceBadgeCountTellsTheLauncher() throws Exception {
		String psid = registerUser(USER);
		push.initBadgeNo(app, "3");
		assertTrue(await(".INITBADGENO").contains("RESULT_CODE=200"));
		// initBadgeNo takes the count as a string, and the server holds it as the number 3.
		assertEquals(3, servers.receiver().device(psid).badgeNo);

		push.setDeviceBadgeCount(app, "4");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// setDeviceBadgeCount sends a broadcast, so the newest one is taken and its action, int
		// count and package name are checked.
		Intent badge = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(4, badge.getIntExtra("badge_count", -1));
		assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
	}

	@Test
	public void localDataIsStoredEncryptedAndReadBack() throws Exception {
		init();
		push.setUserInfo(app, USER, "Box One", "01012345678");
		push.setPushJsonData(app, "{\"k\":\"v\"}");
		push.setCurrentCallback(app, "onPush");
		push.setKeepAliveInterval(app, 30000);
		push.setMqttKeepAliveInterval(app, 45);
		push.setPushDebugOn(true);

		JSONObject user = push.getUserInfo(app);
		assertEquals(USER, user.getString("CLIENT_UID"));
		assertEquals("Box One", user.getString("CLIENT_NAME"));
		assertEquals(USER, push.getPushCuid(app));
		assertEquals("{\"k\":\"v\"}", push.getPushJsonData(app));
		assertEquals("SUCCESS", push.hasPushJsonData(app));
		assertEquals("onPush", push.getCurrentCallback(app));
		assertEquals(30000, PushUtils.getKeepAliveTime(app));
		assertEquals(45, PushUtils.getMqttKeepAliveTime(app));
		// Turning push debugging on sets the log level to ALL, and turning it off further down
		// sets it to NONE.
		assertEquals(PushLog.ALL, PushLog.setLevel);
		// The library's preferences file is the package name plus .PUSH_CONFIG_50. No key there
		// may be named CUID and no value may equal the plain user id, which shows the user data is
		// not kept readable.
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + ".PUSH_CONFIG_50", Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			assertFalse(e.toString(), e.getKey().equals("CUID") || USER.equals(e.getValue()));
		}

		push.removeUserInfo(app);
		push.removePushJsonData(app);
		push.setPushDebugOn(false);
		assertEquals("", push.getPushCuid(app));
		// After removal the user info still has a CLIENT_NAME field, now an empty string, and
		// hasPushJsonData answers FAIL.
		assertEquals("", push.getUserInfo(app).getString("CLIENT_NAME"));
		assertEquals("FAIL", push.hasPushJsonData(app));
		assertEquals(PushLog.NONE, PushLog.setLevel);
	}
}
