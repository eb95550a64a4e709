/*
 * Runs the FCM side of the library. It covers delivery of FCM messages through GCMIntentService
 * with decryption of the aps alert and mps ext, the doze dummy message, and the legacy
 * REGISTRATION broadcast. It also covers token refresh, new-token re-registration, and GCM-mode
 * registration calls. Every test starts with Firebase initialised, a receiver URL, the device id
 * FCMBOX01, the CUID box, and SENDER set both in the config and in PushConstants. Payloads are
 * encrypted here with SEED in CBC mode through Bouncy Castle so that the library's decryption can
 * be checked. The receiver server is shared, so tearDown unregisters any GCM PSID a test left
 * behind.
 */
package m.client.push.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import m.client.push.library.PushLibraryTestBase;
import m.client.push.library.common.PushConstants;
import m.client.push.library.utils.PushAESUtil;
import m.client.push.library.utils.PushUtils;
import pushstub.ReceiverServer;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** The FCM jobs through the FCM stand-in, and the decryption and token rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FcmJobsTest extends PushLibraryTestBase {
	private static final String SENDER = "1234";
	private ReceiverServer server;
	/**
	 * Collects the what values that isGCMTokenChanged posts to the handler.
	 */
	private final List<Integer> tokenChanged = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = servers.receiver();
		FirebaseApp.initializeApp(app); // as the FCM host does when the app's process starts
		// Sets the receiver URL, device id and CUID before each test, so registrations reach the
		// shared server under FCMBOX01.
		push.initPushServer(app, new JSONObject()
				.put("CUSTOM_RECEIVER_SERVER_URL", servers.receiverUrl()).put("DEVICE_ID", "FCMBOX01").put("CUID", "box"));
		giveSenderId();
	}

	@After
	public void tearDown() throws Exception {
		if (!psid().isEmpty()) { // the stand-in server is shared: take this box's registration away
			// A GCMReceiverService whose taskCompleted records under .CLEAN_UP, so await can tell
			// this completion apart from the test's own.
			new GCMReceiverService() {
				@Override
				public void taskCompleted(Map<String, String> result) {
					completed.add(".CLEAN_UP|" + result);
				}
			}.unRegistService(app);
			await(".CLEAN_UP");
		}
	}

	/** The box's Manifest.xml names no sender; an FCM app's names one (gcm-sender-id). */
	private void giveSenderId() {
		push.getPushConfigInfo(app).setGcmSenderId(SENDER);
		// Both the config and the static constant get the sender id; the FCM tests read the sender
		// from either.
		PushConstants.GCM_SENDER_ID = SENDER;
	}

	private String token() throws Exception {
		return FirebaseInstanceId.getInstance().getToken(SENDER, "FCM");
	}

	private String psid() {
		return PushUtils.getStringFromStorage("GCM_PSID", app);
	}

	private void deliver(Intent intent, Class<?> service) {
		app.startService(intent.setClass(app, service));
		// The service is started by intent and then the host is pumped, so the delivery has been
		// handled when this returns.
		host.pump();
	}

	private void deliverMessage(String message) {
		// The message id is derived from the payload's hash, and the payload travels under the
		// extra "message".
		deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", SENDER)
				.putExtra("google.message_id", "0:" + message.hashCode()).putExtra("message", message),
				GCMIntentService.class);
	}

	private void registerLegacy(String regId) {
		// An ordered broadcast with the package name as category; idling the main looper lets its
		// receivers run before returning.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(app.getPackageName()).putExtra("registration_id", regId), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Expects exactly one message, whose what equals expected, within five seconds.
	 */
	private void checkTokenChanged(int expected) {
		tokenChanged.clear();
		push.isGCMTokenChanged(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				tokenChanged.add(msg.what);
			}
		});
		host.runUntil(() -> !tokenChanged.isEmpty(), 5000);
		assertEquals(List.of(expected), tokenChanged);
	}

	/**
	 * The first 16 bytes of the key string are the SEED key and bytes 16 to 31 are the IV, so the
	 * key string needs at least 32 bytes. With "0123456789abcdef0123456789abcdef" both halves are
	 * "0123456789abcdef". PaddedBufferedBlockCipher pads with PKCS7, and the result is Base64
	 * without line breaks.
	 */
	private static String seed(String plain, String key) throws Exception {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		cipher.init(true, new ParametersWithIV(new KeyParameter(k, 0, 16), k, 16, 16));
		byte[] in = plain.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[cipher.getOutputSize(in.length)];
		int n = cipher.processBytes(in, 0, in.length, out, 0);
		n += cipher.doFinal(out, n);
		return Base64.encodeToString(out, 0, n, Base64.NO_WRAP);
	}

	/**
	 * Builds {"aps":{"alert":...},"mps":{"appid":"app","enc":...,"ext":...}}, where enc names
	 * which key the library decrypts with.
	 */
	private static String message(String enc, String alert, String ext) throws Exception {
		return new JSONObject().put("aps", new JSONObject().put("alert", alert))
				.put("mps", new JSONObject().put("appid", "app").put("enc", enc).put("ext", ext)).toString();
	}

	private JSONObject lastArrived() throws Exception {
		// Exactly one arrival is expected, and it is removed so that the next check starts from an
		// empty list.
		assertEquals(1, arrived.size());
		return new JSONObject(arrived.remove(0).getStringExtra("JSON"));
	}

	@Test
	public void fcmMessageReachesTheReceiversDecryptedAndDozeDummyReconnectsUpns() throws Exception {
		String regId = token();
		registerLegacy(regId);
		await(".REG_PUSHSERVICE");
		PushAESUtil aes = PushAESUtil.getInstance(app);
		// With PBK the alert and ext are encrypted with the push key doubled, which makes key and
		// IV both the push key when it is 16 bytes long.
		String pushKey = aes.decrypt(aes.getkey());

		deliverMessage(message("PBK", seed("Hello box", pushKey + pushKey), seed("{\"url\":\"a\"}", pushKey + pushKey)));
		// The intent is read before lastArrived removes it from the list.
		Intent intent = arrived.get(0);
		JSONObject json = lastArrived();
		assertEquals(regId, intent.getStringExtra("PSID"));
		assertEquals("Hello box", new JSONObject(json.getString("aps")).getString("alert"));
		assertEquals("{\"url\":\"a\"}", new JSONObject(json.getString("mps")).getString("ext"));

		deliverMessage("DOZ_DUMMY");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The doze dummy posts a notification with the tag .DOZE_DUMMY_STRING and the doze icon
		// instead of reaching the receivers.
		Notification doze = shadowOf(notifications).getNotification(".DOZE_DUMMY_STRING", 0xFFFFFF);
		assertEquals("doze", app.getResources().getResourceEntryName(doze.getSmallIcon().getResId()));
		PowerManager.WakeLock screenLock = ShadowPowerManager.getLatestWakeLock();
		deliverMessage(message("", "within the doze", "e")); // takes and gives back the same lock
		lastArrived();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After 100 ms the screen wake lock is released again.
		assertFalse(screenLock.isHeld());
		// Within the doze, a real message also asks UPNSService to reconnect, and the dummy
		// notification is removed.
		Intent reconnect = shadowOf(host.app).getNextStartedService();
		assertEquals(UPNSService.class.getName(), reconnect.getComponent().getClassName());
		assertEquals("ACTION_UPNS_RECONNECT", reconnect.getAction());
		assertNull(shadowOf(notifications).getNotification(".DOZE_DUMMY_STRING", 0xFFFFFF));
		assertTrue(arrived.isEmpty());
	}

	@Test
	public void tokenRefreshAndNewTokenReRegisterTheNewToken() throws Exception {
		push.changePushService(app, new JSONObject().put("EDIT_PUSH_TYPE", "GCM").put("CUID", "u15"));
		await(".REG_SERVICE_AND_USER_FOR_CHANGE");
		giveSenderId(); // the change parses the config again
		String first = psid();
		assertEquals("u15", server.device(first).cuid);

		// Deleting the instance id gives a new token, so the refresh event finds the PSID changed,
		// deletes the old device and registers the new token with u15 kept.
		FirebaseInstanceId.getInstance().deleteInstanceId();
		deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"), GCMInstanceIDListenerService.class);
		assertTrue(await(".REG_SERVICE_AND_USER").contains("RESULT_CODE=200"));
		String second = psid();
		assertEquals(token(), second);
		assertNull(server.device(first));
		assertEquals("u15", server.device(second).cuid);

		FirebaseInstanceId.getInstance().deleteInstanceId();
		// The NEW_TOKEN path re-registers the same way as the INSTANCE_ID_EVENT path above.
		deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token()), GCMIntentService.class);
		assertTrue(await(".REG_SERVICE_AND_USER").contains("RESULT_CODE=200"));
		assertEquals(token(), psid());
		assertNull(server.device(second));
		assertEquals("GCM", server.device(psid()).pnsid);
		// Once the stored PSID matches the current token, isGCMTokenChanged answers 2.
		checkTokenChanged(2);
	}

	@Test
	public void registrationIdRegistersTheServiceAndIsHandedToGcmIntentService() throws Exception {
		registerLegacy("legacy-registration-id-0001");
		Intent handed = shadowOf(host.app).getNextStartedService();
		// The registration id is handed on to GCMIntentService and also registered as the PSID,
		// with pnsid GCM and the device id FCMBOX01.
		assertEquals(GCMIntentService.class.getName(), handed.getComponent().getClassName());
		assertEquals("legacy-registration-id-0001", handed.getStringExtra("registration_id"));
		assertTrue(await(".REG_PUSHSERVICE").contains("RESULT_CODE=200"));
		assertEquals("legacy-registration-id-0001", psid());
		ReceiverServer.Device device = server.device("legacy-registration-id-0001");
		assertEquals("GCM", device.pnsid);
		assertEquals("FCMBOX01", device.deviceId);
	}

	@Test
	public void gcmModeRegistrationCallsGoToTheReceiverServer() throws Exception {
		push.changePushService(app, new JSONObject().put("EDIT_PUSH_TYPE", "GCM").put("CUID", "u1"));
		await(".REG_SERVICE_AND_USER_FOR_CHANGE");
		String first = psid();
		assertEquals("GCM", server.device(first).pnsid);

		push.registerPushService(app);
		// A stored GCM PSID makes registerPushService check the registration, answering
		// ISREGISTER=Y, instead of registering again.
		assertTrue(await(".IS_REGISTERED_SERVICE").contains("ISREGISTER=Y"));
		push.unregisterPushService(app);
		assertTrue(await(".UNREG_PUSHSERVICE").contains("RESULT_CODE=200"));
		assertNull(server.device(first));
		assertEquals("", psid());
		push.registerPushService(app);
		assertTrue(await(".REG_PUSHSERVICE").contains("RESULT_CODE=200"));
		// After unregistering, a fresh registration stores a PSID different from the first and
		// known to the server.
		assertNotEquals(first, psid());
		assertNotNull(server.device(psid()));
	}

	@Test
	public void pvkIsDecryptedWithTheGcmPsidAndOtherMessagesPassUnchanged() throws Exception {
		String regId = token();
		registerLegacy(regId);
		await(".REG_PUSHSERVICE");

		// PVK messages are encrypted with the GCM PSID itself, here regId.
		deliverMessage(message("PVK", seed("private", regId), seed("x=1", regId)));
		JSONObject json = lastArrived();
		assertEquals("private", new JSONObject(json.getString("aps")).getString("alert"));
		assertEquals("x=1", new JSONObject(json.getString("mps")).getString("ext"));

		String plain = message("", "plain text", "e");
		deliverMessage(plain);
		// A message with an empty enc arrives unchanged, and one without mps also passes through.
		assertEquals(new JSONObject(plain).toString(), lastArrived().toString());
		deliverMessage("{\"aps\":{\"alert\":\"no mps\"}}");
		assertEquals("no mps", lastArrived().getJSONObject("aps").getString("alert"));

		String other = seed("other key", "0123456789abcdef0123456789abcdef");
		deliverMessage(message("PBK", other, "e"));
		// Under PBK, text encrypted with another key is not replaced: the alert arrives as the
		// Base64 ciphertext.
		assertEquals(other, lastArrived().getJSONObject("aps").getString("alert"));
	}

	@Test
	public void tokenChangesReRegisterOnlyWhenAPsidWasRegisteredAndChanged() throws Exception {
		deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"), GCMInstanceIDListenerService.class);
		deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token()), GCMIntentService.class);
		host.run(1000);
		// With no PSID registered, neither token event re-registers, completes anything or stores
		// a PSID, and isGCMTokenChanged answers 1.
		assertTrue(completed.toString(), completed.isEmpty());
		assertNull(server.device(token()));
		assertEquals("", psid());
		checkTokenChanged(1);

		String first = token();
		registerLegacy(first);
		await(".REG_PUSHSERVICE");
		deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", first), GCMIntentService.class);
		host.run(1000);
		// A NEW_TOKEN equal to the registered PSID causes no re-registration.
		assertTrue(completed.toString(), completed.isEmpty());

		FirebaseInstanceId.getInstance().deleteInstanceId();
		deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token()), GCMIntentService.class);
		// A changed token re-registers through REG_PUSHSERVICE here, deletes the first device and
		// stores the new token.
		assertTrue(await(".REG_PUSHSERVICE").contains("RESULT_CODE=200"));
		assertEquals(token(), psid());
		assertNull(server.device(first));
		assertEquals("GCM", server.device(token()).pnsid);
	}
}
