package m.client.push.library;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.evtavik.stbPush.TestBox;
import com.evtavik.stbPush.manager.PushAgentActionManager;
import com.evtavik.stbPush.start.AgentHost;
import com.evtavik.stbPush.utils.DeviceUtil;
import com.evtavik.stbPush.utils.JsonUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.MqttClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import pushstub.PushServers;

/**
 * A fresh box and library per test, the box's own identity (as the agent registers it), and the
 * ACTION_COMPLETED results and arrived messages as they come.
 */
abstract class PushLibraryTestBase {
	static final String STB = "STB0001";
	static final String DEVICE = DeviceUtil.getDeviceId(STB);
	static final String USER = "lib-user";

	AgentHost host;
	Application app;
	PushServers servers;
	PushManager push;
	final List<String> completed = new CopyOnWriteArrayList<>();
	final List<String> arrived = new CopyOnWriteArrayList<>();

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
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				arrived.add(intent.getStringExtra("JSON_DECRYPT"));
			}
		}, new IntentFilter(app.getPackageName() + ".UPNS_MESSAGE_ARRIVED"));
	}

	@After
	public void endProcess() throws Exception {
		PushLibraryState.reset();
	}

	/**
	 * The server list in the form the agent hands to initPushServer (JsonUtil.CreateServerList),
	 * with the box's ids; built from this JVM's servers, as the box's server-list.conf is shared.
	 */
	JSONObject serverList() throws Exception {
		return new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", servers.receiverUrl().replaceAll("/$", ""))
				.put("CUSTOM_UPNS_SERVER_URL", servers.upnsUrl()).put("STB_ID", STB).put("DEVICE_ID", DEVICE);
	}

	void init() throws Exception {
		push.initPushServer(app, serverList());
	}

	/** Registers the box for the user as the agent does, and returns its PSID. */
	String registerUser(String cuid) throws Exception {
		init();
		push.registerServiceAndUser(app, JsonUtil.setRegisterPushServiceAUser(app, STB).put("CUID", cuid));
		String result = await(".REG_SERVICE_AND_USER");
		assertTrue(result, result.contains("RESULT_CODE=200"));
		return push.getPushPsid(app);
	}

	/** The RESULT of the next ACTION_COMPLETED with this BUNDLE. */
	String await(String bundle) {
		for (int i = 0; i < 100; i++) {
			for (String c : completed) {
				if (c.startsWith(bundle + "|")) {
					completed.remove(c);
					return c.substring(bundle.length() + 1);
				}
			}
			host.run(100);
		}
		throw new AssertionError("no " + bundle + " in " + completed);
	}

	/** Waits until UPNSService is connected as the given PSID and subscribed. */
	void awaitConnection(String psid) {
		for (int i = 0; i < 100 && !isConnected(psid); i++) {
			host.run(100);
		}
		assertTrue("UPNSService not connected as " + psid, isConnected(psid));
	}

	private boolean isConnected(String psid) {
		MqttClient c = UPNSService.mConnection;
		return c != null && c.isConnected() && psid.equals(UPNSService.mMqttClientId) && servers.upns().hasSubscriber(psid)
				&& UPNSService.mConnectTask.getStatus() == AsyncTask.Status.FINISHED;
	}

	String awaitMessage() {
		for (int i = 0; i < 100 && arrived.isEmpty(); i++) {
			host.run(100);
		}
		assertTrue("no message arrived", !arrived.isEmpty());
		return arrived.remove(0);
	}

	String stored(String key) {
		return PushUtils.getStringFromStorage(key, app);
	}
}
