/*
 * Robolectric tests that drive the push agent end to end: each test gets a fresh AgentHost and
 * stub PushServers, boots the box, binds the agent and registers a UI callback. Results arrive
 * through the callback into the actions and messages lists, and are also read from files under
 * AgentHost.DATA_DIR, from PushUtils storage and from the stub servers. startAgent must run before
 * register, which waits for the UPNS connection and subscription. Static flags such as
 * Constant.DEVELOP_MODE are shared, so a test that changes one puts it back.
 */
package com.evtavik.stbPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evtavik.stbPush.constant.Constant;
import com.evtavik.stbPush.manager.PushAgentRegistManager;
import com.evtavik.stbPush.start.AgentHost;
import com.evtavik.stbPush.utils.DeviceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import pushstub.PushServers;

/** The agent's jobs, each through the agent as a UI app and the host use it. */
@RunWith(RobolectricTestRunner.class)
public class AgentJobsTest {
	private static final String APP = "com.evtavik.ui";
	private static final String STB = "STB0001";

	private AgentHost host;
	private PushServers servers;
	private IUIAppToPushAgentService agent;
	/**
	 * CopyOnWriteArrayList lets the test read and clear these lists while callbacks append,
	 * without a ConcurrentModificationException.
	 */
	private final List<String> actions = new CopyOnWriteArrayList<>();
	private final List<String> messages = new CopyOnWriteArrayList<>();
	private final IPushAgentServiceToUIApp callback = new IPushAgentServiceToUIApp.Stub() {
		@Override
		public void onPASReceive(String msgid, String message, String psid) {
			// Stored as msgid|message|psid, so tests split on the pipe and take index 0 for the
			// message id.
			messages.add(msgid + "|" + message + "|" + psid);
		}

		@Override
		public void onPASPushActionReceive(String action, String resultCode, String resultMsg) {
			actions.add(action + "|" + resultCode + "|" + resultMsg);
		}
	};

	@Before
	public void freshBox() throws Exception {
		host = TestBox.freshBox();
		servers = TestBox.servers();
	}

	/** Boots the box, binds the agent with the UI callback and lets its UPNS service start. */
	private void startAgent() throws Exception {
		host.boot();
		agent = host.bindAgent();
		agent.registerPASCallback(callback);
		// Moves the host clock 20000 ms forward before polling for the running UPNSService.
		host.advance(20000);
		waitUntil(() -> host.service(UPNSService.class) != null);
	}

	private void waitUntil(BooleanSupplier condition) {
		assertTrue("timed out", host.runUntil(condition, 10000));
	}

	private String register() throws Exception {
		agent.registerPUSHService(APP, STB);
		waitUntil(() -> !actions.isEmpty());
		// The first action is the registration result; passing it as the assertion message shows
		// the actual text when it does not start with RESULT_CODE=200.
		assertTrue(actions.get(0), actions.get(0).startsWith(".REG_SERVICE_AND_USER|{RESULT_CODE=200"));
		// A box that had its UPNS address already connects at its next scheduled reconnect.
		host.advance(65000);
		waitUntil(() -> UPNSService.mConnection != null && UPNSService.mConnection.isConnected());
		// The psid comes from the agent's stored UPNS_PSID, and registration counts as complete
		// only once the stub UPNS server has that psid as a subscriber.
		String psid = PushUtils.getStringFromStorage("UPNS_PSID", host.app);
		waitUntil(() -> servers.upns().hasSubscriber(psid));
		actions.clear();
		return psid;
	}

	private static String pasLog() {
		try {
			return new String(Files.readAllBytes(new File(AgentHost.DATA_DIR, "log/PASLog.log").toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing log file yields "", so a contains or matches check fails with its message
			// instead of throwing.
			return "";
		}
	}

	@Test
	public void bootUserPresentAndRestartStartTheAgent() {
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT, "com.evtavik.stbPush.pasrestart"}) {
			host.app.sendBroadcast(new Intent(action));
			// Idling the main looper delivers the broadcast; getNextStartedService then takes the
			// one service start it caused, so each action is checked on its own.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(host.app).getNextStartedService();
			assertEquals(action, PASMainService.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void startUpPreparesTheBoxAndStartsUpns() throws Exception {
		// A file named after a package in files/ marks that app as registered, which start-up must
		// pick up, as isAppReg checks below.
		new File(AgentHost.DATA_DIR, "files/com.evtavik.earlier").createNewFile();
		startAgent();
		assertTrue(new File(AgentHost.DATA_DIR, "log").isDirectory());
		assertTrue(new File(AgentHost.DATA_DIR, "certificate/certificate").exists());
		assertTrue(DeviceUtil.isCertificated);
		assertTrue(PushAgentRegistManager.getInstance().isAppReg("com.evtavik.earlier"));
		assertEquals(servers.receiverUrl(), PushUtils.getStringFromStorage("RECEIVER_SERVER_URL", host.app));
		boolean restartAlarm = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			restartAlarm |= alarm.interval == 60000L;
		}
		assertTrue(restartAlarm);
		assertTrue(pasLog().contains("UPNSService.actionStart"));
	}

	@Test
	public void onlyRegisteredCallbacksGetResults() throws Exception {
		startAgent();
		List<String> other = new CopyOnWriteArrayList<>();
		IPushAgentServiceToUIApp second = new IPushAgentServiceToUIApp.Stub() {
			@Override
			public void onPASReceive(String msgid, String message, String psid) {
			}

			@Override
			public void onPASPushActionReceive(String action, String resultCode, String resultMsg) {
				other.add(action);
			}
		};
		agent.registerPASCallback(second);
		// An empty app id fails at once, so the result is counted without waiting; both registered
		// callbacks get it, and after unregisterPASCallback only the first does.
		agent.registerPUSHService("", STB);
		assertEquals(1, actions.size());
		assertEquals(1, other.size());
		agent.unregisterPASCallback(second);
		agent.registerPUSHService(APP, "");
		assertEquals(2, actions.size());
		assertEquals(1, other.size());
	}

	@Test
	public void registerPushServiceRegistersTheBoxAndReportsTheResultToTheUi() throws Exception {
		startAgent();
		agent.registerPUSHService("", STB);
		assertEquals("registerPUSHService|paremeter error|파라미터를 체크하세요!", actions.remove(0));
		String psid = register();
		// Registration leaves a files/ entry named after the app, and the receiver server records
		// the STB id as the device's cuid.
		assertTrue(new File(AgentHost.DATA_DIR, "files/" + APP).exists());
		assertEquals(STB, servers.receiver().device(psid).cuid);
		assertEquals(servers.upnsUrl(), PushUtils.getStringFromStorage("UPNS_SERVER_URL", host.app));
	}

	@Test
	public void unregisterPushServiceRemovesTheApp() throws Exception {
		new File(AgentHost.DATA_DIR, "files/com.evtavik.vod").createNewFile(); // left by an earlier boot: no daily alarm is set
		startAgent();
		register();
		// The app just registered and the one left by an earlier boot are removed the same way:
		// each loses its file and reports SUCCESS with code 200.
		for (String app : new String[] {APP, "com.evtavik.vod"}) {
			agent.unregisterPUSHService(app, STB);
			assertFalse(new File(AgentHost.DATA_DIR, "files/" + app).exists());
			assertTrue(actions.remove(0).startsWith(".UNREG_PUSHSERVICE|{RESULT_MGS=SUCCESS, RESULT_CODE=200}"));
		}
		agent.unregisterPUSHService(APP, "");
		assertEquals("unregisterPUSHService|paremeter error|파라미터를 체크하세요!", actions.remove(0));
	}

	@Test
	public void stateFollowsTheRegistration() throws Exception {
		startAgent();
		// getPASState gives 2 after start-up before any registration and 0 once registered; an
		// uncertified box gives 1 in the tests below.
		assertEquals(2, agent.getPASState());
		register();
		assertEquals(0, agent.getPASState());
	}

	@Test
	public void certificateChangeUnregistersAndRegistersAgain() throws Exception {
		startAgent();
		String psid = register();
		// Status 0 returns 1, writes certificate/nocertificate, removes the device from the
		// receiver server and sets the state to 1; status 1 writes certificate/certificate and the
		// box registers again with its cuid.
		assertEquals(1, agent.sendSTBCertificateStatus(0));
		assertTrue(new File(AgentHost.DATA_DIR, "certificate/nocertificate").exists());
		waitUntil(() -> servers.receiver().device(psid) == null);
		assertEquals(1, agent.getPASState());

		assertEquals(1, agent.sendSTBCertificateStatus(1));
		assertTrue(new File(AgentHost.DATA_DIR, "certificate/certificate").exists());
		waitUntil(() -> servers.receiver().devices().stream().anyMatch(d -> STB.equals(d.cuid)));
	}

	@Test
	public void twoChangesBeforeUpnsRunsEndWithTheLast() throws Exception {
		PushUtils.setStringToStorage("STB_ID", STB, host.app); // stored at an earlier boot
		// Only registrations stamped at or after this time count, so a device recorded before the
		// boot cannot satisfy the check.
		long before = System.currentTimeMillis();
		host.boot();
		agent = host.bindAgent();
		assertEquals(1, agent.sendSTBCertificateStatus(0));
		assertEquals(1, agent.sendSTBCertificateStatus(1));
		BooleanSupplier registered = () -> servers.receiver().devices().stream().anyMatch(d -> STB.equals(d.cuid) && d.registeredAt >= before);
		waitUntil(registered);
		// Running 4000 ms more and checking again shows the earlier status 0 did not unregister
		// the box after the final status 1.
		host.run(4000);
		assertTrue(registered.getAsBoolean());
	}

	@Test
	public void ackWritesOneCompleteLogLine() throws Exception {
		startAgent();
		register();
		TestBox.sendPush(servers, STB, "ack me");
		waitUntil(() -> !messages.isEmpty());
		String msgid = messages.get(0).split("\\|")[0];
		agent.receiveMessageAck(msgid);
		// (?s) lets .* cross newlines; the pattern needs one line with three timestamps beginning
		// with a four-digit year, this msgid and ErrorCode 0, ended by a newline.
		assertTrue(pasLog(), pasLog().matches("(?s).*ServerToAgentReceiveTime : \\d{4}-[^,]+, AgentToClientTransferTime : \\d{4}-[^,]+, "
				+ "AgentFromClientAckTime : \\d{4}-[^,]+, MsgId : " + msgid + ", ErrorCode : 0\n.*"));
	}

	@Test
	public void pushMessageReachesTheUi() throws Exception {
		startAgent();
		String psid = register();
		TestBox.sendPush(servers, STB, "Hello STB");
		waitUntil(() -> !messages.isEmpty());
		assertTrue(messages.get(0), messages.get(0).endsWith("|Hello STB|" + psid));
	}

	@Test
	public void invalidMessagesAndMissingAcksAreLogged() throws Exception {
		startAgent();
		register();
		TestBox.sendPush(servers, STB, "no ack");
		waitUntil(() -> !messages.isEmpty());
		// Advancing 6000 ms with no ack is enough for the agent to log ErrorCode -1 for that
		// message.
		host.advance(6000);
		assertTrue(pasLog(), pasLog().contains("MsgId : " + messages.get(0).split("\\|")[0] + ", ErrorCode : -1"));

		agent.unregisterPUSHService(APP, STB);
		TestBox.sendPush(servers, STB, "nobody listens");
		// With no app registered, a push is logged with ErrorCode -3 and never reaches the
		// callback, so messages still holds one entry.
		waitUntil(() -> pasLog().contains("ErrorCode : -3"));
		assertEquals(1, messages.size());
	}

	@Test
	public void dailyReconnectionRegistersAgain() throws Exception {
		startAgent();
		String psid = register();
		long registered = servers.receiver().device(psid).registeredAt;
		// The 5 ms sleep makes the new registeredAt strictly later than the old one, which the
		// greater-than check needs.
		Thread.sleep(5);
		host.app.sendBroadcast(new Intent("com.evtavik.stbPush.action.pas.reconnection"));
		waitUntil(() -> !actions.isEmpty());
		assertTrue(actions.get(0).startsWith(".REG_SERVICE_AND_USER|{RESULT_CODE=200"));
		assertTrue(servers.receiver().device(psid).registeredAt > registered);
	}

	@Test
	public void uncertifiedBoxIsRefusedAndSkipsReconnection() throws Exception {
		new File(AgentHost.DATA_DIR, "certificate").mkdir();
		new File(AgentHost.DATA_DIR, "certificate/nocertificate").createNewFile();
		startAgent();
		assertFalse(DeviceUtil.isCertificated);
		assertEquals(1, agent.getPASState());
		agent.registerPUSHService(APP, STB);
		assertEquals("registerPUSHService|Certificated error|인증 되지 않은 셋탑입니다.", actions.get(0));
		host.app.sendBroadcast(new Intent("com.evtavik.stbPush.action.pas.reconnection"));
		// pump delivers the broadcast; the log shows certificate status false and no new action is
		// sent, so actions keeps its single entry.
		host.pump();
		assertTrue(pasLog().contains("reconnectPushServer, Certificate Status : false"));
		assertEquals(1, actions.size());
	}

	@Test
	public void developActionsReachTheUi() throws Exception {
		startAgent();
		agent.developAction("registerPUSHService", "SUCCESS", "");
		// With DEVELOP_MODE off, developAction sends nothing; the finally restores the static flag
		// so later tests are not affected.
		assertTrue(actions.isEmpty());
		Constant.DEVELOP_MODE = true;
		try {
			agent.developAction("registerPUSHService", "SUCCESS", "");
			agent.developAction("messageArrived", "", "test message");
		} finally {
			Constant.DEVELOP_MODE = false;
		}
		// In develop mode the agent sends fixed replies: a registration result with code 200, and
		// a message with msgid a012021 and psid psid_12345.
		assertEquals(".REG_SERVICE_AND_USER|200|success~~~", actions.get(0));
		assertEquals("a012021|test message|psid_12345", messages.get(0));
	}

	@Test
	public void uncaughtExceptionIsWrittenToTheCrashLog() throws Exception {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The agent hands the exception on to the handler it found; this one stops it there.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			throw new IllegalStateException("handed on");
		});
		try {
			startAgent();
			// After startAgent the default handler is the agent's; calling it writes the crash log
			// and passes the exception to the handler set above, which throws handed on.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("agent crash"));
		} catch (IllegalStateException expected) {
			assertEquals("handed on", expected.getMessage());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		String crash = new String(Files.readAllBytes(new File(AgentHost.DATA_DIR, "log/PASException.log").toPath()), StandardCharsets.UTF_8);
		// The crash log starts with its header marker and contains the exception's class and
		// message.
		assertTrue(crash, crash.startsWith("================= [[") && crash.contains("java.lang.RuntimeException: agent crash"));
	}
}
