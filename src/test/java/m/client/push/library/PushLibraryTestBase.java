package m.client.push.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evtavik.stbPush.TestBox;
import com.evtavik.stbPush.manager.PushAgentActionManager;
import com.evtavik.stbPush.start.AgentHost;
import com.evtavik.stbPush.utils.DeviceUtil;
import com.evtavik.stbPush.utils.JsonUtil;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.MqttClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import pushstub.PushServers;

/**
 * The library tests' one helper: a fresh box and library per test on the stand-in servers, the
 * box's own identity (as the agent registers it), and the ACTION_COMPLETED results and arrived
 * messages as they come.
 */
public abstract class PushLibraryTestBase {
	protected static final String STB = "STB0001";
	protected static final String DEVICE = DeviceUtil.getDeviceId(STB);
	protected static final String USER = "lib-user";

	protected AgentHost host;
	protected Application app;
	protected PushServers servers;
	protected PushManager push;
	/** "BUNDLE|RESULT" of each ACTION_COMPLETED broadcast. */
	protected final List<String> completed = new CopyOnWriteArrayList<>();
	/** The UPNS_MESSAGE_ARRIVED and GCM_MESSAGE_ARRIVED intents, as a receiver of the app gets them. */
	protected final List<Intent> arrived = new CopyOnWriteArrayList<>();

	@Before
	public void freshProcess() throws Exception {
		host = TestBox.freshBox();
		app = host.app;
		servers = TestBox.servers();
		push = PushManager.getInstance();
		PushAgentActionManager.getInstance().initClientCallBackInstance(); // the app's PushActionReceiver reports there
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				completed.add(intent.getStringExtra("BUNDLE") + "|" + intent.getStringExtra("RESULT"));
			}
		}, new IntentFilter(app.getPackageName() + ".ACTION_COMPLETED"));
		IntentFilter messages = new IntentFilter(app.getPackageName() + ".UPNS_MESSAGE_ARRIVED");
		messages.addAction(app.getPackageName() + ".GCM_MESSAGE_ARRIVED");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				arrived.add(intent);
			}
		}, messages);
	}

	@After
	public void endProcess() throws Exception {
		PushLibraryState.reset();
	}

	/**
	 * The server list in the form the agent hands to initPushServer (JsonUtil.CreateServerList),
	 * with the box's ids; built from this JVM's servers, as the box's server-list.conf is shared.
	 */
	protected JSONObject serverList() throws Exception {
		return new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", servers.receiverUrl().replaceAll("/$", ""))
				.put("CUSTOM_UPNS_SERVER_URL", servers.upnsUrl()).put("STB_ID", STB).put("DEVICE_ID", DEVICE);
	}

	protected void init() throws Exception {
		push.initPushServer(app, serverList());
	}

	/**
	 * Registers the box for the user as the agent does, as a device of that user's own (so that
	 * no other test's messages reach it), and returns its PSID.
	 */
	protected String registerUser(String cuid) throws Exception {
		init();
		push.registerServiceAndUser(app, JsonUtil.setRegisterPushServiceAUser(app, STB).put("CUID", cuid).put("DEVICE_ID", "device-" + cuid));
		String result = await(".REG_SERVICE_AND_USER");
		assertTrue(result, result.contains("RESULT_CODE=200"));
		return push.getPushPsid(app);
	}

	/** The RESULT of the next ACTION_COMPLETED with this BUNDLE. */
	protected String await(String bundle) {
		Predicate<String> ofBundle = c -> c.startsWith(bundle + "|");
		assertTrue("no " + bundle + " in " + completed, host.runUntil(() -> completed.stream().anyMatch(ofBundle), 10000));
		String c = completed.stream().filter(ofBundle).findFirst().get();
		completed.remove(c);
		return c.substring(bundle.length() + 1);
	}

	/** Lets the host run, services and alarms included, until the condition holds, for at most fifteen seconds. */
	protected boolean until(BooleanSupplier condition) {
		return host.runUntil(condition, 15000);
	}

	/** Runs only the main looper, its clock following, until the condition holds: started services are not run. */
	protected static boolean idle(BooleanSupplier condition, int millis) {
		for (int i = 0; i < millis / 50 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** Waits until UPNSService is connected as the given PSID and subscribed. */
	protected void awaitConnection(String psid) {
		assertTrue("UPNSService not connected as " + psid, until(() -> isConnected(psid)));
	}

	private boolean isConnected(String psid) {
		MqttClient c = UPNSService.mConnection;
		return c != null && c.isConnected() && psid.equals(UPNSService.mMqttClientId) && servers.upns().hasSubscriber(psid)
				&& UPNSService.mConnectTask.getStatus() == AsyncTask.Status.FINISHED;
	}

	protected String stored(String key) {
		return PushUtils.getStringFromStorage(key, app);
	}
}
