package m.client.push.library.mqtt;

import java.net.URLDecoder;

import org.json.JSONObject;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import m.client.push.library.common.PushLog;
import m.client.push.library.seed.SEED;
import m.client.push.library.service.UPNSService;
import m.client.push.library.utils.PushUtils;
import mpush.eclipse.paho.client.mqttv3.MqttCallback;
import mpush.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import mpush.eclipse.paho.client.mqttv3.MqttMessage;
import mpush.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * UPNSService's MQTT callback. A SENDMSG payload (URL-encoded JSON) is handed to the app's
 * manifest receivers as UPNS_MESSAGE_ARRIVED. Ping answers and messages are stamped for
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
		if (data.equals("$session_check")) {
			return;
		}

		JSONObject jsonRes = new JSONObject(data);
		JSONObject jsonBody = jsonRes.getJSONObject("BODY");
		if (!TextUtils.equals(jsonRes.getJSONObject("HEADER").getString("ACTION"), "SENDMSG")) {
			return;
		}
		String psid = jsonBody.getString("PSID");
		PushUtils.setStringToStorage("UPNS_PSID", psid, context);

		Intent intent = new Intent(context.getPackageName() + ".UPNS_MESSAGE_ARRIVED");
		intent.putExtra("JSON", jsonBody.toString());
		intent.putExtra("PSID", psid);
		intent.putExtra("UPNSMESSAGEID", msgId);
		intent.putExtra("ORIGINAL_PAYLOAD_STRING", data);
		intent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload);

		String pushString;
		try {
			pushString = new String(SEED.decryptFromBase64(jsonBody.getString("MESSAGE"), psid));
		} catch (Exception e) {
			pushString = jsonBody.getString("MESSAGE");
		}
		jsonBody.put("MESSAGE", pushString);
		if (PushUtils.higherVersion3dot1()) intent.addFlags(32);
		intent.putExtra("JSON_DECRYPT", PushUtils.convertStandardJSONString(jsonBody.toString()));

		PushUtils.registerAndBroadCastForAndroidManifest(context, ".UPNS_MESSAGE_ARRIVED", intent);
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
