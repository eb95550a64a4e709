/*
 * Runs a background Android service that keeps one MQTT connection open to a push server and
 * subscribes to a topic named after the stored client id. Static action helpers set the shared
 * context and send intents to the service, and onStartCommand dispatches on the intent action to
 * start, stop, reconnect, reallocate server info, acknowledge a message or resubscribe. Connecting
 * happens in an AsyncTask, and each failure feeds reconnectIfNecessary and scheduleReconnect.
 * These pick a randomized delay from mReconnectCount and set an AlarmManager alarm that comes back
 * as ACTION_UPNS_RECONNECT. The client, retry count, client id and config are static, so every
 * helper and callback acts on one shared connection, and a persisted started flag lets onCreate
 * resume after the process is restarted.
 */
package m.client.push.library.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.mqtt.UPNSCallback;
import m.client.push.library.network.PushConnectivityManager;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.MqttClient;
import mpush.eclipse.paho.client.mqttv3.MqttConnectOptions;
import mpush.eclipse.paho.client.mqttv3.MqttException;
import mpush.eclipse.paho.client.mqttv3.internal.MemoryPersistence;

public class UPNSService extends Service {
	private static final String TAG = UPNSService.class.getSimpleName();
	/**
	 * Shared application context, set by every static action helper and by onCreate;
	 * isNetworkAvailable and all storage calls read it, so it must be set before them.
	 */
	private static Context mContext;
	/**
	 * The one MQTT client shared by every code path; null means no connection, and several paths
	 * drop it by assigning null after or instead of disconnecting.
	 */
	public static MqttClient mConnection = null;
	private AlarmManager mAlarmManager;
	/**
	 * Idle limit handed to UPNSCallback.checkPingTime in keepAlive to decide whether a live
	 * connection gets sendNotifyAll.
	 */
	private static final long PING_MAX_IDLE_TIME = 300000;
	/**
	 * Consecutive reconnect attempts; reset to 0 after a successful subscribe, read by
	 * scheduleReconnect to choose the delay and by reconnectIfNecessary to decide when to
	 * reallocate server info.
	 */
	public static int mReconnectCount = 0;

	private static PushConfigInfo mPushConfigInfo;
	/**
	 * Storage keys; the two retry keys are rewritten to their first-step defaults after each
	 * successful connect, and the started key persists across process restarts.
	 */
	private static final String KEY_RETRY_INTERVAL = "retryInterval";
	private static final String KEY_RETRY_REALLOCATE_INTERVAL = "retryReallocateInterval";
	private static final String KEY_UPNSSERVICE_STARTED = "isStarted";

	/**
	 * The most recent connect task; connect executes it only while it is still PENDING and checks
	 * whether it is RUNNING after a timeout.
	 */
	public static AsyncTask<Void, Void, Void> mConnectTask = null;
	/**
	 * Client id read from "UPNS_PSID" storage; it is also the MQTT username, the source of the
	 * password and the subscribed topic.
	 */
	public static String mMqttClientId = "";

	/**
	 * Guards connect against a second attempt while one is in flight; set in onPreExecute, cleared
	 * on failure, in onPostExecute and at the start of start().
	 */
	private static boolean isConnecting = false;

	/**
	 * When true, onDestroy registers the repeating restart alarm; actionStop clears it and
	 * onCreate sets it back to true.
	 */
	private static boolean restartServiceAlarmFlag = true;
	static String CHANNEL_ID = "CHANNEL_ID";
	static String CHANNEL_NAME = "STB_PUSH";

	/**
	 * Saves the config carried in the intent and derives the keep-alive interval. Then it either
	 * fetches server config before starting the service (network up) or starts it directly
	 * (network down); with no config or a "GCM" push type it sends a stop instead.
	 */
	public static void actionStart(Context ctx, Intent intent) {
		mContext = ctx;
		PushLog.d(TAG, TAG + " upnsservice actionStart");
		if(intent.getSerializableExtra("push_config_info") != null) {
			mPushConfigInfo = (PushConfigInfo) intent.getSerializableExtra("push_config_info");
			PushUtils.setStringToStorage("RESTART_INTERVAL", mPushConfigInfo.getUpnsRestartInterval(), ctx);
			PushUtils.setStringToStorage("API_TYPE", mPushConfigInfo.getPushType(), ctx);
			PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", mPushConfigInfo.getReceiveConfirmType(), ctx);

			try {
				// The restart interval is in seconds, so "30" yields 30000; any parse failure,
				// such as a null or non-numeric value, falls back to 60000 and reloads the config
				// from PushHandler.
				PushConstants.KEEP_ALIVE_INTERVAL = Integer.parseInt(mPushConfigInfo.getUpnsRestartInterval()) * 1000;
			}catch (Exception e) {
				PushConstants.KEEP_ALIVE_INTERVAL = 60000;

				try {
					PushHandler.getInstance().initPushConfigInfo(mContext);
					mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
				}catch (Exception ex) {
				}
			}
		}

		// Falls back to the config PushHandler builds from the context when no intent has supplied
		// one.
		if(mPushConfigInfo  == null) {
			PushHandler.getInstance().initPushConfigInfo(mContext);
			mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
		}

		if(mPushConfigInfo != null && !mPushConfigInfo.getPushType().equals("GCM")) {
			if(PushUtils.checkNetwork(mContext)) {
				PushLog.d(TAG, TAG + " [upnsservice actionStart] network true.");
				// The service is started only once getServerConfig reports completion, whatever
				// the resultMap holds.
				final ReceiverService rs = new UPNSReceiverService() {
					@Override
					public void taskCompleted(Map<String, String> resultMap) {
						PushLog.d(UPNSService.TAG, UPNSService.TAG + "SERVER CONFIG task Completed! resultCode:: " + resultMap.toString());

						Intent intent = new Intent(UPNSService.mContext, UPNSService.class);
						intent.setAction("ACTION_UPNS_START");
						UPNSService.mContext.startService(intent);
					}

				};
				rs.getServerConfig(mContext);
			}else {
				PushLog.d(TAG, TAG + " [upnsservice actionStart] network false");
				// Without network the service still starts; start() then finds no network in
				// connect but registers the connectivity receiver, which retries when the network
				// returns.
				Intent startServiceIntent = new Intent(mContext, UPNSService.class);
				startServiceIntent.setAction("ACTION_UPNS_START");
				mContext.startService(startServiceIntent);
			}
		}else {
			// No usable config, or push handled as "GCM": the service is told to stop.
			actionStop(ctx);
			Logger.e("[actionStart] ActionStop call.");
		}
	}

	//Android 8.0 backGround Service

	public void startForeGround(Context context) {

		// Promotes the service to foreground with notification id 1; the small icon is looked up
		// by the drawable name "doze" at runtime, which yields 0 if the app has no such resource.
		Intent notificationIntent = new Intent(context, UPNSService.class);
		Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getResources().getIdentifier("doze", "drawable", context.getPackageName()))
				.setContentTitle("Auto Start Service").build();

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8.0; the channel is created before
		// startForeground so the notification can be posted on it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,importance);

			mNotificationManager.createNotificationChannel(notificationChannel);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

		}
		startForeground(1, notification);
	}

	/**
	 * Creates the same channel that startForeGround creates on Android 8.0 and later; creating a
	 * channel with an existing id does not fail.
	 */
	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
					CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(serviceChannel);
		}
	}





	/**
	 * Clears the restart-alarm flag that onDestroy checks, then sends ACTION_UPNS_STOP.
	 */
	public static void actionStop(Context ctx) {
		mContext = ctx;
		restartServiceAlarmFlag = false;
		Intent i = new Intent(ctx, UPNSService.class);
		i.setAction("ACTION_UPNS_STOP");
		ctx.startService(i);
	}

	/**
	 * Sends ACTION_UPNS_RECONNECT only when the network is up; otherwise the call is dropped.
	 */
	public static void actionReconnect(Context ctx) {
		mContext = ctx;
		if(PushUtils.checkNetwork(mContext)) {
			Intent i = new Intent(mContext, UPNSService.class);
			i.setAction("ACTION_UPNS_RECONNECT");
			mContext.startService(i);
		}
	}

	/**
	 * Same as the one-argument form but carries a command; only "CHANGED_PSID" and
	 * "CHANGED_UPNS_URL" make onStartCommand drop a live connection first.
	 */
	public static void actionReconnect(Context ctx, String command, String upnsUrl) {
		mContext = ctx;
		if(PushUtils.checkNetwork(mContext)) {
			Intent i = new Intent(mContext, UPNSService.class);
			i.setAction("ACTION_UPNS_RECONNECT");
			i.putExtra("RECONNECT_COMMAND", command);
			i.putExtra("PREV_UPNS_URL", upnsUrl);
			mContext.startService(i);
		}
	}

	/**
	 * Delays ACTION_REALLOCATE_SERVERINFO by a random 1..n milliseconds, where n is the stored
	 * reallocate interval (default REALLOCATE_INTERVAL_CNT1); n must be positive because
	 * Random.nextInt rejects a bound of zero or less. For example, n = 5000 gives a delay between
	 * 1 and 5000 ms.
	 */
	public static void actionReallocate(final Context ctx) {
		mContext = ctx;
		final Random random = new Random();
		int randomInterval = PushUtils.getIntFromStorage(KEY_RETRY_REALLOCATE_INTERVAL, mContext, PushConstants.REALLOCATE_INTERVAL_CNT1);
		int interval = random.nextInt(randomInterval) + 1;

		PushLog.d(TAG, "[UPNSService] actionReallocate...interval: " + interval);
		// The delay is held by a main-looper Handler, not an alarm, so it is lost if the process
		// dies before it fires.
		new Handler(ctx.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(mContext, UPNSService.class);
				i.setAction("ACTION_REALLOCATE_SERVERINFO");
				mContext.startService(i);
			}
		}, interval);
	}

	/**
	 * Asks the service to acknowledge message msgId over the live connection; with no connection
	 * the ack is skipped without error.
	 */
	public static void actionPubAck(Context ctx, String msgId) {
		mContext = ctx;
		Intent i = new Intent(mContext, UPNSService.class);
		i.setAction("ACTION_RECEIVE_ACK");
		i.putExtra("MSGID", msgId);
		mContext.startService(i);
	}

	public static void actionSubscribe(Context ctx) {
		mContext = ctx;
		Intent i = new Intent(mContext, UPNSService.class);
		i.setAction("ACTION_SUBSCRIBE");

		mContext.startService(i);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PushLog.setUseFileLogging(getApplicationContext(), "Y", false);

		PushLog.d(TAG, TAG + " UPNSService Creating!");
		PushLog.i(TAG, "Push Library Release Version : 5.0.0.6");
		PushLog.i(TAG, "Push Library Release Date : 2022.11.23");
		// Sets the shared context before anything that reads storage or builds PendingIntents.
		this.mContext = getApplicationContext();
		this.restartServiceAlarmFlag = true;
		this.mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// A running service needs no restart alarm, so any alarm armed by an earlier onDestroy is
		// cancelled here.
		cancelRestartServiceAlarm();

		startForeGround(getApplicationContext());
		handleCrashedService();
	}

	/**
	 * If the persisted started flag is still true, the service was running when its process ended,
	 * so the connection is started again; stop() is the only place that clears the flag.
	 */
	private void handleCrashedService() {
		PushLog.d(TAG, "[UPNSService] Handling crashed service: "+wasStarted());
		if (wasStarted() == true) {
			start();
		}
	}

	@Override
	public void onDestroy() {
		PushLog.d(TAG, "[UPNSService] onDestroy ...");

		// Only a stop requested through actionStop clears the flag; any other destruction arms the
		// repeating broadcast that restarts the service.
		if(restartServiceAlarmFlag) {
			registerRestartServiceAlarm();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as delivered when the system restarts a sticky service, leaves action
		// null and ends in start() below.
		String action = null;
		if(intent != null) {
			action = intent.getAction();

			// A config passed with any action replaces the static one.
			if(intent.getSerializableExtra("push_config_info") != null) {
				mPushConfigInfo = (PushConfigInfo) intent.getSerializableExtra("push_config_info");
			}
		}

		if(mPushConfigInfo  == null) {
			PushHandler.getInstance().initPushConfigInfo(mContext);
			mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
		}

		// Config still missing or push handled as "GCM": the connection is torn down and
		// START_NOT_STICKY keeps the system from restarting the service.
		if(mPushConfigInfo == null || mPushConfigInfo.getPushType().equals("GCM")) {
			stop();
			Logger.i("[onStartCommand] upns stop.");
			return START_NOT_STICKY;
		}
		PushLog.d(TAG, "[UPNSService] UPNS onStartCommand action:: " + action);
		if("ACTION_UPNS_START".equals(action)) {
			start();
		}else if("ACTION_UPNS_STOP".equals(action)) {
			stop();
			Logger.i("[onStartCommand] upns stop.");
			return START_NOT_STICKY;
		}else if("ACTION_UPNS_KEEPALIVE".equals(action)) {
			keepAlive();
		}else if("ACTION_UPNS_RECONNECT".equals(action)) {
			// Only the two change commands act on a live connection. The old client is
			// disconnected and the count reset, so reconnectIfNecessary takes its count-0 branch:
			// count 0 becomes 1 and scheduleReconnect waits RETRY_INTERVAL_CNT0.
			if(intent != null && intent.getExtras() != null) {
				String command = intent.getExtras().getString("RECONNECT_COMMAND");
				if(!TextUtils.isEmpty(command) && mConnection != null && mConnection.isConnected()) {
					try {
						if(("CHANGED_PSID").equals(command) || ("CHANGED_UPNS_URL").equals(command)) {
							mConnection.disconnect(0);
							mConnection = null;
							mReconnectCount = 0;
						}
					}catch(MqttException e) {
						e.printStackTrace();
					}
				}
			}
			reconnectIfNecessary();
		}else if("ACTION_REALLOCATE_SERVERINFO".equals(action)) {
			// Without network the request is ignored; the connectivity receiver can trigger a
			// reconnect later.
			if(isNetworkAvailable()) {
				final ReceiverService rs = new UPNSReceiverService() {

					@Override
					public void taskCompleted(Map<String, String> resultMap) {
						PushLog.d(UPNSService.TAG, UPNSService.TAG + " RECONNECT_SERVERINFO task Completed! resultCode:: " + resultMap.toString());

						// After reconnect info arrives, any live connection is dropped so
						// connect() opens a new one; connect returns early if isConnecting is
						// still set.
						if(UPNSService.mConnection != null && UPNSService.mConnection.isConnected()) {
							try {
								UPNSService.mConnection.disconnect(0);
								UPNSService.mConnection = null;
								UPNSService.mReconnectCount = 0;
							}catch(MqttException e) {
								e.printStackTrace();
							}
						}
						UPNSService.this.connect();

					}

				};
				rs.getReconnectInfo(mContext);
			}
		}else if("ACTION_RECEIVE_ACK".equals(action)) {
			// ACTION_RECEIVE_ACK is expected to carry extras with MSGID; actionPubAck always adds
			// them.
			String messageId = intent.getExtras().getString("MSGID");
			pubAckToServer(messageId);
		}else if("ACTION_SUBSCRIBE".equals(action)) {
			reSubscribe();
		}else {
			// Any other action, including null, starts the connection.
			start();
		}

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	/**
	 * Errors are printed and swallowed, so a failed ack does not stop the service.
	 */
	private void pubAckToServer(String messageId) {
		try {
			if(mConnection != null && mConnection.isConnected()) mConnection.pubAck(messageId);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Subscribes with QoS 1 to the topic equal to the client id, matching the subscription made in
	 * connect.
	 */
	private void reSubscribe() {
		try {
			if(mConnection != null && mConnection.isConnected()) mConnection.subscribe(mMqttClientId, 1);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Binder for in-process clients; getService hands them this instance directly.
	 */
	public class LocalBinder extends Binder {
		public UPNSService getService() {
			// Return this service instance so clients can call public methods
			return UPNSService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The started flag is kept in storage so it outlives the process; connect sets it, stop clears
	 * it, and onCreate and stop read it.
	 */
	private boolean wasStarted() {
		return PushUtils.getBoolFromStorage(KEY_UPNSSERVICE_STARTED, mContext, false);
	}

	private void setStarted(boolean isStarted) {
		PushUtils.setBoolToStorage(KEY_UPNSSERVICE_STARTED, isStarted, mContext);
	}

	/**
	 * Clears isConnecting so an explicit start always attempts a connection, then connects and
	 * registers the connectivity receiver. When a connection is already up, it returns without
	 * touching the receiver.
	 */
	private synchronized void start() {
		PushLog.d(TAG, "[UPNSService] Starting service...");
		isConnecting = false;

		// Do nothing, if the connection is already active.
		if (mConnection != null && mConnection.isConnected()) {
			PushLog.d(TAG, "[UPNSService] Attempt to start connection that is already active");
			return;
		}else {
			connect();
			// Register a connectivity listener
			try {
				// Registration errors are swallowed; the receiver passes network changes to
				// reconnectIfNecessary.
				registerReceiver(mConnectReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
			}catch(Exception e){

			}
		}
	}

	/**
	 * Only logs when the persisted flag says the service never started. Otherwise it clears the
	 * flag, cancels keep-alives, disconnects with a zero quiesce timeout, unregisters the receiver
	 * and stops itself. An exception skips the later steps inside the try, but stopSelf still
	 * runs.
	 */
	private synchronized void stop() {
		PushLog.d(TAG, "[UPNSService] Stopping service...");
		// Do nothing, if the service is not running.
		if (wasStarted() == false) {
			PushLog.w(TAG, "Attempt to stop connection not active.");
		}else {
			// Save stopped state in the preferences
			try {
				setStarted(false);

				// Stop the keep alives
				stopKeepAlives();

				if(mConnection != null) {
					mConnection.disconnect(0);
					mConnection = null;
				}

				// Remove the connectivity receiver
				unregisterReceiver(mConnectReceiver);

			}catch(Exception e) {
				PushLog.w(TAG, "Atempt to stop unregisterReceiver.");
			}

			stopSelf();
		}
	}

	/**
	 * Opens the connection on an AsyncTask and blocks the caller for up to 7 s waiting on it. It
	 * returns at once if an attempt is in flight; with no network it only cancels keep-alives, and
	 * with an empty client id it only schedules a retry.
	 */
	private void connect() {
		PushLog.d(TAG, "[UPNSService] Connecting...");

		if(isConnecting) {
			PushLog.d(TAG, "[UPNSService] isConnecting..." + isConnecting);

			return;
		}

		// Cancel existing time-out.
		stopKeepAlives();

		if(isNetworkAvailable()){
			// Marks the service as started before connecting, so a process restart resumes
			// connecting even if this attempt fails.
			setStarted(true);

			mMqttClientId = PushUtils.getStringFromStorage("UPNS_PSID", mContext);
			PushLog.d(TAG, "[UPNSService] connect mMqttClientId: " + mMqttClientId);

			// An empty client id cannot form the topic or username, so a timed retry is scheduled
			// instead.
			if( mMqttClientId.equals("")) {
				scheduleReconnect();
			}else {
				mConnectTask = new AsyncTask<Void,Void,Void>() {
					@Override
					protected void onPreExecute() {
						// Runs on the calling thread inside execute(), so the flag is set before
						// execute returns.
						isConnecting = true;
					}
					@Override
					protected Void doInBackground(Void... params)
					{
						try {
							String mqttServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", mContext);
							String confirmType = PushUtils.getStringFromStorage("KEY_RECEIVE_CONFIRM_TYPE", mContext, "auto");
							PushLog.d(TAG, "[UPNSService] Request upns server url:" + mqttServerUrl);
							// With no stored server url the task does nothing, and onPostExecute,
							// finding no connection, schedules a retry.
							if(!TextUtils.isEmpty(mqttServerUrl)) {
								// Only the "manual" confirm type passes the extra true argument to
								// the client; an unset type defaults to "auto".
								if(!TextUtils.isEmpty(confirmType) && "manual".equals(confirmType)) {
									mConnection = new MqttClient(mqttServerUrl, mMqttClientId, new MemoryPersistence(), true);
								}else {
									mConnection = new MqttClient(mqttServerUrl, mMqttClientId, new MemoryPersistence());
								}
								mConnection.setCallback(new UPNSCallback(getApplication()));

								final MqttConnectOptions options = new MqttConnectOptions();
								// A persistent session asks the broker to keep the subscription
								// and queued QoS 1 messages between connections; the connect
								// timeout is 10 seconds.
								options.setCleanSession(false);
								options.setConnectionTimeout(10);
								options.setKeepAliveInterval((int)PushUtils.getMqttKeepAliveTime(mContext));
								options.setKeepAliveWaitSecs((int)PushUtils.getMqttKeepAliveWaitTime(mContext));

								String clientId = String.valueOf(mMqttClientId);
								// The password is the hexadecimal String.hashCode of the client
								// id; for example, an id whose hash is 255 gives "ff".
								String password = Integer.toHexString(clientId.hashCode());
								options.setUserName(mMqttClientId);
								options.setPassword(password.toCharArray());

								// When the stored ROLLBACK_CON flag is "Y", the username becomes
								// the literal "ROLLBACK_CON"; the flag is reset to "N" after a
								// successful connect.
								String connectType = PushUtils.getStringFromStorage("ROLLBACK_CON", mContext, "N");

								if("Y".equals(connectType)) {
									options.setUserName("ROLLBACK_CON");
								}

								mConnection.connect(options);
								// This 3.5 s pause comes out of the 7 s wait in connect, so a
								// connect that uses much of its 10 s timeout makes get() time out
								// while this task is still RUNNING.
								Thread.sleep(3500);

								mConnection.subscribe(mMqttClientId, 1);
								// Success resets the retry state: the count returns to 0 and the
								// repeating keep-alive alarm is armed.
								mStartTime = 0;
								mReconnectCount = 0;
								startKeepAlives();

								PushLog.d(TAG, "[UPNSService] success! upns server url:" + mqttServerUrl);
								PushLog.d(TAG,  "[UPNSService] success! id:" + mMqttClientId + " ::: topic:" + mMqttClientId);
								PushLog.d(TAG, "[UPNSService] success! Keep alive time:" + (int)PushUtils.getMqttKeepAliveTime(mContext));
								PushLog.d(TAG, "[UPNSService] success! Keep alive wait secs:" + (int)PushUtils.getMqttKeepAliveWaitTime(mContext));
								PushLog.d(TAG, "[UPNSService] success! mReconnectCount:" + mReconnectCount);

								// Stored retry settings go back to their first-step values, which
								// actionReallocate reads.
								PushUtils.setStringToStorage("ROLLBACK_CON","N", mContext);
								PushUtils.setLongToStorage(KEY_RETRY_INTERVAL, PushConstants.RETRY_INTERVAL_CNT1, mContext);
								PushUtils.setIntToStorage(KEY_RETRY_REALLOCATE_INTERVAL, PushConstants.REALLOCATE_INTERVAL_CNT1, mContext);
							}
						}catch(Exception e) {
							// Any failure, MQTT or not, only clears the flag and logs its reason
							// code or stack trace; retrying is left to onPostExecute.
							isConnecting = false;

							if(e instanceof MqttException) {
								if(((MqttException)e).getReasonCode() == 6) {
									PushLog.d(TAG, "[UPNSService] MQTT ResponseCode: 6");
								}else if(((MqttException)e).getReasonCode() == 2) {
									PushLog.d(TAG, "[UPNSService] MQTT ResponseCode: 2");
								}
								PushLog.d(TAG, "[UPNSService] MQTT ResponseCode: "+((MqttException)e).getReasonCode());
								e.printStackTrace();
							}else {
								e.printStackTrace();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs on the main thread after doInBackground. If still unconnected, it
						// hands over to reconnectIfNecessary once the count exceeds
						// RETRY_MAX_COUNT and isServerVersionOver41 holds; otherwise it schedules
						// the next timed retry.
						isConnecting = false;
						if(mConnection == null || !mConnection.isConnected()) {
							if(PushUtils.isServerVersionOver41(mContext) && mReconnectCount > PushConstants.RETRY_MAX_COUNT) {
								reconnectIfNecessary();
							}else {
								scheduleReconnect();
							}
						}
					}

				};

				try {
					PushLog.d(TAG, "[UPNSService] Start 상태:" + mConnectTask.getStatus());
					// A task may be executed only once, which the PENDING check guards. get()
					// blocks this thread for at most 7000 ms and throws TimeoutException when the
					// task runs longer.
					if (mConnectTask != null && mConnectTask.getStatus() == AsyncTask.Status.PENDING) {
						mConnectTask.execute().get(7000L, TimeUnit.MILLISECONDS);
					}
				}catch(Exception e) {
					PushLog.e(TAG, "[UPNSService] Connection Error: " + e.getMessage() + "::: mConnectTask.getStatus(): " + mConnectTask.getStatus() + " :::mConnection: " + mConnection);

					if(mConnection == null || !mConnection.isConnected()) {
						if(mConnectTask != null && mConnectTask.getStatus() == AsyncTask.Status.RUNNING) {
							// The task finishes on its own; its onPostExecute schedules the reconnect.
							return;
						}
						// The task is no longer running, so the in-flight flag and client are
						// cleared and the retry choice onPostExecute would make is made here.
						isConnecting = false;
						mConnection = null;
						if(PushUtils.isServerVersionOver41(mContext) && mReconnectCount > PushConstants.RETRY_MAX_COUNT) {
							reconnectIfNecessary();
						}else {
							scheduleReconnect();
						}
					}
				}
			}
		}
	}

	private long mStartTime = 0;

	/**
	 * Replaces any pending reconnect alarm with one that fires after a base delay plus a random
	 * 1..r ms, both picked from mReconnectCount. A count of 3 uses RETRY_INTERVAL_CNT2 and
	 * REALLOCATE_INTERVAL_CNT2, 4 uses the CNT3 pair, and every other count uses the CNT1 pair. A
	 * count of 1 replaces the sum with RETRY_INTERVAL_CNT0.
	 */
	public void scheduleReconnect() {
		PushLog.d(TAG, "[UPNSService] scheduleReconnect...");
		// cancelReconnect builds an equal PendingIntent (same class, action and request code 0),
		// so the alarm it cancels is the one this method sets.
		cancelReconnect();
		if(mStartTime == 0) {
			mStartTime = System.currentTimeMillis();
		}
		long currTime = System.currentTimeMillis();
		long elapsed = currTime - mStartTime;
		long val = PushConstants.RETRY_INTERVAL_CNT1;
		int randomVal = PushConstants.REALLOCATE_INTERVAL_CNT1;

		if(mReconnectCount == 2) {
			val = PushConstants.RETRY_INTERVAL_CNT1;
			randomVal = PushConstants.REALLOCATE_INTERVAL_CNT1;
		}else if(mReconnectCount == 3) {
			val = PushConstants.RETRY_INTERVAL_CNT2;
			randomVal = PushConstants.REALLOCATE_INTERVAL_CNT2;
		}else if(mReconnectCount == 4) {
			val = PushConstants.RETRY_INTERVAL_CNT3;
			randomVal = PushConstants.REALLOCATE_INTERVAL_CNT3;
		}else {
			val = PushConstants.RETRY_INTERVAL_CNT1;
			randomVal = PushConstants.REALLOCATE_INTERVAL_CNT1;
		}

		final Random random = new Random();
		int interval = random.nextInt(randomVal) + 1;

		val = val + interval;

		// The logged value is the sum before the count-1 override is applied.
		PushLog.d(TAG, "[UPNSService] scheduleReconnect: " + val + "ms.");
		if(mReconnectCount == 1) {
			val = PushConstants.RETRY_INTERVAL_CNT0;
		}
		Intent scheduleIntent = new Intent();
		scheduleIntent.setClass(this, UPNSService.class);
		scheduleIntent.setAction("ACTION_UPNS_RECONNECT");
		PendingIntent pi =
				PendingIntent.getService(this, 0, scheduleIntent, 0);
		// From Android 4.4, setExact keeps the wake-up from being batched; on earlier versions set
		// already fires at the given time.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			PushLog.i("UPNS", "version : setExact");
			mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, (currTime + val), pi);
		}else{
			PushLog.i("UPNS", "version : set");
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, (currTime + val), pi);
		}
	}

	/**
	 * Cancels a pending ACTION_UPNS_RECONNECT alarm; cancelling when none is set has no effect.
	 */
	public void cancelReconnect() {
		mStartTime = 0;
		PushLog.d(TAG, "[UPNSService] cancelReconnect...");
		Intent i = new Intent();
		i.setClass(this, UPNSService.class);
		i.setAction("ACTION_UPNS_RECONNECT");
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		mAlarmManager.cancel(pi);
	}

	/**
	 * With a live connection it only calls sendNotifyAll, and with no network it does nothing.
	 * Otherwise it either arms a server-info reallocation or advances mReconnectCount and retries.
	 * For example, count 0 becomes 1 and waits RETRY_INTERVAL_CNT0; the next call makes it 2 and
	 * connects at once, and a failed connect then schedules with count 2.
	 */
	private synchronized void reconnectIfNecessary() {
		PushLog.d(TAG, "[UPNSService] reconnectIfNecessary Reconnecting...");
		if (mConnection != null && mConnection.isConnected()) {
			PushLog.d(TAG, "[UPNSService] reconnectIfNecessary else.");
			try {
				mConnection.sendNotifyAll();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}else {
			if(isNetworkAvailable()) {
				PushLog.d(TAG, "[UPNSService] Reconnecting...isNetworkAvailable");
				String upnsServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", mContext);
				// Once the count exceeds RETRY_MAX_COUNT, with a stored server url and
				// isServerVersionOver41 true, the count restarts at 0 and
				// ACTION_REALLOCATE_SERVERINFO fires in 500 ms. That action calls getReconnectInfo
				// before connecting again.
				if(PushUtils.isServerVersionOver41(mContext) && !TextUtils.isEmpty(upnsServerUrl) && mReconnectCount > PushConstants.RETRY_MAX_COUNT) {
					mReconnectCount = 0;
					stopKeepAlives();

					Intent i = new Intent();
					i.setClass(this, UPNSService.class);
					i.setAction("ACTION_REALLOCATE_SERVERINFO");
					PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, 0);
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						PushLog.i("UPNS", "version : setExact");
						mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+500, pendingIntent);
					}else{
						PushLog.i("UPNS", "version : set");
						mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+500, pendingIntent);
					}
				}else {
					if(mReconnectCount == 0) {
						PushLog.d(TAG, "[UPNSService] scheduleReconnect...mReconnectCount: " + mReconnectCount);
						mReconnectCount++;
						scheduleReconnect();
					}else {
						PushLog.d(TAG, "[UPNSService] connect...mReconnectCount: " + mReconnectCount);
						mReconnectCount++;
						connect();
					}
				}
			}
		}
	}

	/**
	 * Registered in start() for connectivity changes. With network it retries through
	 * reconnectIfNecessary; without network it only drops the reference to the client, which
	 * keepAlive and reconnectIfNecessary then treat as disconnected.
	 */
	private BroadcastReceiver mConnectReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			PushLog.d(TAG, "[UPNSService] isNetworkAvailable:" + isNetworkAvailable() + " :: isBrokerAvailable :" + mConnection);
			if (isNetworkAvailable())
			{
				try {
					reconnectIfNecessary();
				}catch(Exception e) {
					e.printStackTrace();
				}
			} else if (mConnection != null)
			{
				try {
					mConnection = null;
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Static so the receiver and the static helpers can use it; it reads the shared mContext,
	 * which must already be set.
	 */
	public static boolean isNetworkAvailable() {
		PushConnectivityManager mConnManager = new PushConnectivityManager(mContext);
		return mConnManager.isConnected();
	}

	/**
	 * Run by the keep-alive alarm. A client that reports itself disconnected is discarded before
	 * reconnecting; a connected one gets sendNotifyAll only when
	 * UPNSCallback.checkPingTime(PING_MAX_IDLE_TIME) returns true.
	 */
	private synchronized void keepAlive() {
		PushLog.d(TAG, "[UPNSService] keepAlive call..");
		PushLog.d(TAG, "[UPNSService] keepAlive mMqttClientId: " + mMqttClientId);

		if(mConnection != null) {
			PushLog.d(TAG, "[UPNSService] mConnection is not null.");
			if(!mConnection.isConnected()) {
				mConnection = null;

				PushLog.d(TAG, "[UPNSService] mConnection is not connecting. Try connect.");

				reconnectIfNecessary();
			}else {
				try {
					if(UPNSCallback.checkPingTime(PING_MAX_IDLE_TIME)) {
						mConnection.sendNotifyAll();
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}else {
			PushLog.d(TAG, "[UPNSService] keepAlive else.");
			reconnectIfNecessary();
		}
	}

	// Schedule a repeating alarm that restarts the push service
	private void registerRestartServiceAlarm() {
		PushLog.d(TAG, "[UPNSService] registerRestartServiceAlarm...");
		Intent intent = new Intent();
		intent.setClass(this, ServiceHandleReceiver.class);
		intent.setAction(mContext.getPackageName() + ".START_PUSHSERVICE");
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		// The first broadcast fires one keep-alive period from now and then repeats at that
		// period, reaching ServiceHandleReceiver with the package name plus ".START_PUSHSERVICE";
		// it stays armed until onCreate cancels it.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+PushUtils.getKeepAliveTime(mContext), PushUtils.getKeepAliveTime(mContext), pi);
	}

	// Cancel the service restart alarm
	private void cancelRestartServiceAlarm() {
		PushLog.d(TAG, "[UPNSService] cancelServiceAlarm...");

		Intent intent = new Intent();
		intent.setClass(this, ServiceHandleReceiver.class);
		intent.setAction(mContext.getPackageName() + ".START_PUSHSERVICE");
		// The intent matches the one registerRestartServiceAlarm uses, so cancel finds that alarm.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		mAlarmManager.cancel(pi);
	}
	private void startKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, UPNSService.class);
		i.setAction("ACTION_UPNS_KEEPALIVE");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, 0);
		// The first keep-alive fires 600000 ms (10 minutes) after a successful subscribe and then
		// repeats every 10 minutes.
		mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+600000L, 600000L, pendingIntent);
	}
	// Remove the scheduled keep-alives
	private void stopKeepAlives() {
		// Called before each connect attempt, in stop and before a reallocation; it matches the
		// PendingIntent of startKeepAlives by class, action and request code 0.
		PushLog.d(TAG, "[UPNSService] Stop keepAlives...");
		Intent i = new Intent();
		i.setClass(this, UPNSService.class);
		i.setAction("ACTION_UPNS_KEEPALIVE");
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		mAlarmManager.cancel(pi);
	}
}
