package com.evtavik.stbPush.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.evtavik.stbPush.IUIAppToPushAgentService;
import com.evtavik.stbPush.PASMainService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does the Android host's part for the agent under Robolectric: the box's paths, services created
 * once and given each start command, the running-service list that isServiceRunning reads, alarms
 * fired when due, and the main looper run with its clock moving.
 */
public class AgentHost {
	public static final String DATA_DIR = "/data/data/com.evtavik.stbPush";
	public static final String SERVER_LIST = "/data/btv_home/config/server-list.conf";

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private int startId;

	/** Makes what Android and the box give the app: its files folder, and a server list naming the receiver and UPNS servers. */
	public static void prepareBox(int receiverPort, int upnsPort) throws IOException {
		new File(DATA_DIR, "files").mkdirs();
		new File(SERVER_LIST).getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(SERVER_LIST)) {
			out.write("server id=\"upmc\" address=\"http://127.0.0.1\" port=\"" + receiverPort + "\" \n");
			out.write("server id=\"upns\" address=\"tcp://127.0.0.1\" port=\"" + upnsPort + "\" \n");
		}
	}

	private long skipped;

	/** Delivers BOOT_COMPLETED to the manifest's receivers and runs what follows. */
	public void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		pump();
	}

	/** The binder a UI app gets when it binds PASMainService. */
	public IUIAppToPushAgentService bindAgent() {
		pump();
		PASMainService service = service(PASMainService.class);
		return IUIAppToPushAgentService.Stub.asInterface(service.onBind(new Intent(app, PASMainService.class)));
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = running.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the main looper and the services started until nothing more is pending. */
	public void pump() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				stop(intent.getComponent().getClassName());
				busy = true;
			}
			busy |= fireDueAlarms();
		}
	}

	/** Lets the given time pass, in real time, with the main looper's clock following it. */
	public void run(long millis) {
		long end = System.nanoTime() + millis * 1000000L;
		while (System.nanoTime() < end) {
			pump();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		pump();
	}

	/** Lets time pass as run does until the condition holds, for at most the given time; whether it holds. */
	public boolean runUntil(BooleanSupplier condition, long millis) {
		for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 100) {
			run(100);
		}
		return condition.getAsBoolean();
	}

	/** Lets the clocks jump ahead, as when the box sleeps, firing what falls due on the way. */
	public void advance(long millis) {
		for (long step = 0; step < millis; step += 1000) {
			long jump = Math.min(1000, millis - step);
			skipped += jump;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(jump));
			pump();
		}
	}

	/**
	 * Sends the alarms that are due. The app sets wall-clock alarms from System.currentTimeMillis,
	 * which Robolectric leaves real, so their time is that plus what advance skipped.
	 */
	private boolean fireDueAlarms() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		long wallClock = System.currentTimeMillis() + skipped;
		boolean fired = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			if (alarm.operation == null || alarm.triggerAtTime > (rtc ? wallClock : SystemClock.elapsedRealtime())) {
				continue;
			}
			am.cancel(alarm.operation);
			if (alarm.interval > 0) {
				am.setRepeating(alarm.type, alarm.triggerAtTime + alarm.interval, alarm.interval, alarm.operation);
			}
			try {
				alarm.operation.send();
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
			fired = true;
		}
		return fired;
	}

	private void start(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return;
		}
		String name = component.getClassName();
		ServiceController<? extends Service> controller = running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			running.put(name, controller);
			publishRunning();
			controller.create();
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		if (shadowOf(controller.get()).isStoppedBySelf()) {
			stop(name);
		}
	}

	private void stop(String name) {
		ServiceController<? extends Service> controller = running.remove(name);
		publishRunning();
		if (controller != null) {
			controller.destroy();
		}
	}

	private void publishRunning() {
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
		for (String name : running.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			infos.add(info);
		}
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(infos);
	}
}
