/*
 * Checks the rules the push jobs rest on: renewal of a rejected auth key, the attempt count and
 * back-off of registration, how server result codes reach the completion, and clamping of badge
 * numbers. It also covers routing when data encryption is on, and the refusal of guest users.
 * Where a failure is needed, a small com.sun HttpServer on a free local port answers every path
 * with a fixed reply. initPushServer then points the custom receiver URL at that server.
 * PushConstants.MAX_ATTEMPTS is a static shared by the whole process, so the test that changes it
 * puts the old value back in finally.
 */
package m.client.push.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evtavik.stbPush.utils.JsonUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import m.client.push.library.common.PushConstants;
import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules and error paths that the library's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PushManagerRulesTest extends PushLibraryTestBase {

	@Test
	public void aRejectedAuthKeyIsRenewedOnceAndTheRequestRepeatedAndThenReported() throws Exception {
		awaitConnection(registerUser(USER));
		servers.receiver().revokeAuthKeys(); // the cached key now answers 40100

		push.registerUserGroup(app, "G-RETRY");
		assertTrue(await(".REG_GROUP").contains("RESULT_CODE=200"));
		assertTrue(servers.receiver().groupMembers("G-RETRY").contains(USER));
		// An authKeyCount of 1 shows the key was renewed once before the group request was
		// repeated.
		assertEquals(1, servers.receiver().authKeyCount());
		host.run(300);
		// The repeated request must not report a second REG_GROUP completion.
		assertTrue(completed.toString(), completed.stream().noneMatch(c -> c.startsWith(".REG_GROUP")));

		// Port 0 gives a free port. This server answers 40100 to every request, key renewal
		// included, so after its one retry the job reports RESULT_CODE=400.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", ex -> {
			byte[] reply = "{\"HEADER\":{\"RESULT_CODE\":\"40100\",\"RESULT_BODY\":\"refused\"},\"BODY\":[{}]}".getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		refusing.start();
		try {
			push.initPushServer(app, serverList().put("CUSTOM_RECEIVER_SERVER_URL", "http://127.0.0.1:" + refusing.getAddress().getPort()));
			push.registerUserGroup(app, "G-REFUSED");
			assertTrue(await(".REG_GROUP").contains("RESULT_CODE=400"));
		} finally {
			refusing.stop(0);
		}
	}

	@Test
	public void registrationIsTriedMaxAttemptsTimesWithBackOff() throws Exception {
		// The server's handler thread adds to this list while the test thread reads it, so a
		// copy-on-write list is used.
		List<Long> attempts = new CopyOnWriteArrayList<>();
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", ex -> {
			attempts.add(System.currentTimeMillis());
			// A 503 with length -1 sends no body, so every registration attempt fails.
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		down.start();
		String maxAttempts = PushConstants.MAX_ATTEMPTS;
		try {
			push.initPushServer(app, serverList().put("CUSTOM_RECEIVER_SERVER_URL", "http://127.0.0.1:" + down.getAddress().getPort()));
			JSONObject user = JsonUtil.setRegisterPushServiceAUser(app, STB);

			PushConstants.MAX_ATTEMPTS = "1";
			push.registerServiceAndUser(app, user);
			assertTrue(await(".REG_SERVICE_AND_USER").contains("RESULT_CODE=600"));
			// With one attempt allowed, the server is hit once and the job reports
			// RESULT_CODE=600.
			assertEquals(1, attempts.size());

			attempts.clear();
			PushConstants.MAX_ATTEMPTS = "not a number"; // falls back to two attempts
			push.registerServiceAndUser(app, user);
			assertTrue(await(".REG_SERVICE_AND_USER").contains("RESULT_CODE=600"));
			assertEquals(2, attempts.size());
			// The second attempt comes at least two seconds after the first, which is the back-off
			// between attempts.
			assertTrue(attempts.get(1) - attempts.get(0) >= 2000);
			// A failed registration leaves the status at 2, as before any registration.
			assertEquals(2, push.getPushRegStatus(app));
		} finally {
			PushConstants.MAX_ATTEMPTS = maxAttempts;
			down.stop(0);
		}
	}

	@Test
	public void checkHeaderTurnsSuccessInto200AndPassesServerCodesOn() throws Exception {
		registerUser(USER); // every job's "0000" reply comes back as RESULT_CODE=200
		push.sendPushMessage(app, "Hello nobody", "", "lib-nobody", "0001");
		// An unknown target user yields the server's own 40400 instead of 200.
		assertTrue(await(".SEND_MESSAGE").contains("RESULT_CODE=40400"));

		push.unregisterPushService(app);
		assertTrue(await(".UNREG_PUSHSERVICE").contains("RESULT_CODE=200"));
		push.unregisterPushService(app); // no PSID left to delete
		String result = await(".UNREG_PUSHSERVICE");
		// The server's 40200 code and its message both reach the completion, the message in
		// quotes.
		assertTrue(result, result.contains("RESULT_CODE=40200") && result.contains("RESULT_MSG=\"missing field: PSID\""));
	}

	@Test
	public void initBadgeNoClampsNumbersOutside0To1000() throws Exception {
		String psid = registerUser(USER);
		// Each pair is the value sent and the value the server must hold: -5 becomes 0 and 1500
		// becomes 1000.
		String[][] cases = {{"-5", "0"}, {"1500", "1000"}};
		for (String[] c : cases) {
			push.initBadgeNo(app, c[0]);
			assertTrue(await(".INITBADGENO").contains("RESULT_CODE=200"));
			// The value sent is the assertion message, so a failure names the case.
			assertEquals(c[0], Integer.parseInt(c[1]), servers.receiver().device(psid).badgeNo);
		}
		push.initBadgeNo(app, "many"); // not a number: sent as it is, and refused
		assertTrue(await(".INITBADGENO").contains("RESULT_CODE=40200"));
	}

	@Test
	public void withDataEncryptionUserGroupBadgeAndAliveRequestsGoToTheUpnsServer() throws Exception {
		init();
		// the push type UPNC, as <data-encryption>y</data-encryption> sets it
		push.getPushConfigInfo(app).setPushType("UPNC");
		// The UPNC push type together with data encryption sends user, group, badge and alive
		// requests to the UPNS server, which the receiver's records still show.
		push.getPushConfigInfo(app).setDataEnc(true);
		String psid = registerUser(USER);
		// The box is registered with the push type UPNC as its pnsid.
		assertEquals("UPNC", servers.receiver().device(psid).pnsid);
		long before = servers.receiver().device(psid).lastAliveAt;

		push.registerPushUser(app, "lib-user2", "Second");
		assertTrue(await(".REG_USER").contains("RESULT_CODE=200"));
		assertEquals("lib-user2", servers.receiver().device(psid).cuid);
		push.registerUserGroup(app, "G-UPNC");
		assertTrue(await(".REG_GROUP").contains("RESULT_CODE=200"));
		assertTrue(servers.receiver().groupMembers("G-UPNC").contains("lib-user2"));
		push.initBadgeNo(app, "5");
		assertTrue(await(".INITBADGENO").contains("RESULT_CODE=200"));
		assertEquals(5, servers.receiver().device(psid).badgeNo);
		push.registerPushService(app); // a registered box: service check and alive request
		assertTrue(host.runUntil(() -> servers.receiver().device(psid).lastAliveAt > before, 5000));
		push.unregisterPushUser(app, "lib-user2", "Second");
		assertTrue(await(".UNREG_USER").contains("RESULT_CODE=200"));
		assertEquals("GUEST", servers.receiver().device(psid).cuid);
		// each result passes the library's own check of its API type
		assertTrue(shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().endsWith(".ACTION_COMPLETED"))
				.allMatch(i -> PushUtils.checkValidationOfCompleted(i, app)));
	}

	@Test
	public void guestUsersAreRefusedOnlyWhenTheConfigDisallowsGuests() throws Exception {
		String psid = registerUser(USER);
		push.getPushConfigInfo(app).setAllowGuest(false);
		// With guests disallowed, these four calls ('Guest', empty, 'GUEST', 'guest') produce no
		// completion at all. The only REG_USER awaited is lib-user2's, and completed is empty at
		// the end.
		push.registerPushUser(app, "Guest", "Guest");
		push.registerPushUser(app, "", "");
		push.unregisterPushUser(app, "GUEST", "");
		push.registerServiceAndUser(app, "guest", "");
		push.registerPushUser(app, "lib-user2", "Second");
		assertTrue(await(".REG_USER").contains("RESULT_CODE=200"));
		assertEquals("lib-user2", servers.receiver().device(psid).cuid);

		// Once guests are allowed again, GUEST registers as an ordinary user.
		push.getPushConfigInfo(app).setAllowGuest(true);
		push.registerPushUser(app, "GUEST", "Guest");
		assertTrue(await(".REG_USER").contains("RESULT_CODE=200"));
		assertEquals("GUEST", servers.receiver().device(psid).cuid);
		host.run(300);
		assertTrue(completed.toString(), completed.isEmpty());
	}
}
