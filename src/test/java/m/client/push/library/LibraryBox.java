package m.client.push.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evtavik.stbPush.TestBox;
import com.evtavik.stbPush.start.AgentHost;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import m.client.push.library.utils.PushUtils;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import pushstub.PushServers;

/** The library job tests' box: fresh state, the app's ACTION_COMPLETED results, a registered device. */
final class LibraryBox {
	private static PushServers servers;
	final Application app = RuntimeEnvironment.getApplication();
	final String pkg = app.getPackageName();
	/** "BUNDLE|RESULT" of each ACTION_COMPLETED broadcast. */
	final List<String> completed = new CopyOnWriteArrayList<>();
	final AgentHost host;

	/** With boot, the agent's PASMainService runs: the library lives in its process. */
	LibraryBox(boolean boot) throws Exception {
		host = TestBox.freshBox();
		if (boot) {
			host.boot();
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				completed.add(intent.getStringExtra("BUNDLE") + "|" + intent.getStringExtra("RESULT"));
			}
		}, new IntentFilter(pkg + ".ACTION_COMPLETED"));
	}

	/** Runs the main looper, its clock following, until the condition holds; started services are not run. */
	static boolean await(BooleanSupplier condition, int millis) {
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

	/** The same with the services the app starts run by the host, for at most fifteen seconds. */
	boolean run(BooleanSupplier condition) {
		for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
			host.run(100);
		}
		return condition.getAsBoolean();
	}

	/** The first ACTION_COMPLETED result of the bundle, waiting for it; "" if none came. */
	String result(String bundle) {
		await(() -> completed.stream().anyMatch(c -> c.startsWith(bundle + "|")), 10000);
		return completed.stream().filter(c -> c.startsWith(bundle + "|")).findFirst().orElse("");
	}

	/** Points the library at the servers and registers this device for the user; returns the PSID. */
	String register(String cuid, PushServers servers) throws Exception {
		PushManager.getInstance().initPushServer(app, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", servers.receiverUrl())
				.put("CUSTOM_UPNS_SERVER_URL", servers.upnsUrl()));
		PushManager.getInstance().registerServiceAndUser(app, new JSONObject().put("CUID", cuid).put("CNAME", "box " + cuid)
				.put("STB_ID", cuid).put("DEVICE_ID", "device-" + cuid));
		if (!result(".REG_SERVICE_AND_USER").contains("RESULT_CODE=200")) {
			throw new AssertionError("not registered: " + completed);
		}
		return stored("UPNS_PSID");
	}

	String register(String cuid) throws Exception {
		return register(cuid, servers());
	}

	/** Servers of these tests' own, so that their devices stay out of the box's (TestBox.servers()). */
	static synchronized PushServers servers() throws Exception {
		if (servers == null) {
			servers = PushServers.startOnFreePorts();
		}
		return servers;
	}

	/** Sends a push to the user as a sender does (README: an auth key, then the message). */
	static void push(String cuid, String message) throws Exception {
		TestBox.sendPush(servers(), cuid, message);
	}

	String stored(String key) {
		return PushUtils.getStringFromStorage(key, app);
	}
}
