package m.client.push.library.mqtt;

import java.net.URLDecoder;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import m.client.push.library.common.PushLog;
import m.client.push.library.service.OffmessageConnectTask;
import m.client.push.library.service.UPNSService;
import mpush.eclipse.paho.client.mqttv3.MqttCallback;
import mpush.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import mpush.eclipse.paho.client.mqttv3.MqttMessage;
import mpush.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * UPNSService's MQTT callback. A SENDMSG payload (URL-encoded JSON) is handed to the app's
 * manifest receivers as UPNS_MESSAGE_ARRIVED, as OffmessageConnectTask does it. Ping answers and messages are stamped for
 * checkPingTime; a lost connection asks UPNSService to reconnect. In the manual receive-confirm
 * mode the message stays unacknowledged until upnsMessageReceiveConfirm.
 */
public class UPNSCallback implements MqttCallback {
	private static final String TAG = "UPNSCallback";

	private static volatile long mLastActivityTime = System.currentTimeMillis();

	private final Context context;

	public UPNSCallback(Application application) {
		this.context = application;
	}

	/**
	 * True when nothing came from the server (no ping answer, no message) for longer than
	 * maxIdleMillis.
	 */
	public static boolean checkPingTime(long maxIdleMillis) {
		return System.currentTimeMillis() - mLastActivityTime > maxIdleMillis;
	}

	@Override
	public void pingResponse() {
		PushLog.d(TAG, "[UPNSCallback] pingResponse");
		mLastActivityTime = System.currentTimeMillis();
	}

	@Override
	public void messageArrived(MqttTopic topic, MqttMessage message) throws Exception {
		messageArrived(topic, message, "");
	}

	@Override
	public void messageArrived(MqttTopic topic, MqttMessage message, String msgId) throws Exception {
		mLastActivityTime = System.currentTimeMillis();
		byte[] payload = message.getPayload();
		String data = URLDecoder.decode(new String(payload, "UTF-8"), "UTF-8");
		PushLog.d(TAG, "[UPNSCallback] messageArrived id: " + msgId + " data: " + data);
		if (!data.equals("$session_check")) {
			OffmessageConnectTask.sendBroadcast(context, data, msgId, payload);
		}
	}

	@Override
	public void deliveryComplete(MqttDeliveryToken token) {
		PushLog.d(TAG, "[UPNSCallback] deliveryComplete");
	}

	@Override
	public void connectionLost(Throwable cause) {
		PushLog.d(TAG, "[UPNSCallback] connectionLost: " + cause);
		if (UPNSService.mConnectTask == null || UPNSService.mConnectTask.getStatus() != AsyncTask.Status.RUNNING) {
			UPNSService.actionReconnect(context);
		}
	}
}
