/*
 * Opens a short-lived MQTT session to fetch pending push messages and hands each one to the app as
 * a broadcast. start runs a thread that connects, using the client id as both user name and topic,
 * subscribes, and then schedules a disconnect on the handler three minutes later. Arriving
 * payloads are decoded on the MQTT callback thread and passed on through handler messages, so
 * sendBroadcast runs on the handler's thread. The connection thread and the handler share the
 * offmessageConnection field, which the delayed disconnect clears.
 */
package m.client.push.library.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.net.URLDecoder;

import m.client.push.library.common.PushLog;
import m.client.push.library.seed.SEED;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.MqttCallback;
import mpush.eclipse.paho.client.mqttv3.MqttClient;
import mpush.eclipse.paho.client.mqttv3.MqttConnectOptions;
import mpush.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import mpush.eclipse.paho.client.mqttv3.MqttException;
import mpush.eclipse.paho.client.mqttv3.MqttMessage;
import mpush.eclipse.paho.client.mqttv3.MqttTopic;
import mpush.eclipse.paho.client.mqttv3.internal.MemoryPersistence;

import org.json.JSONObject;

/**
 * UPNS Agent Service Running Thread
 */
public class OffmessageConnectTask {
	private Context context = null;
	private MqttClient offmessageConnection = null;
	private String clientId;
	private String OffmessageUpnsUrl;
	/**
	 * These are the what codes for the handler: 1 delivers a message and 2 ends the session. Any
	 * value other than 2 is treated as a delivery.
	 */
	private static final int SEND_BRAODCAST_ACTION = 1;
	private static final int DISCONNCET_ACTION = 2;
	/**
	 * Bundle keys for the decoded string, the MQTT message id and the raw payload, passed from the
	 * MQTT thread to the handler.
	 */
	private static final String ENCODED_DATA_KEY = "ENCODED_DATA_KEY";
	private static final String MESSAGEID_KEY = "MESSAGEID_KEY";
	private static final String PAYLOAD_KEY = "PAYLOAD_KEY";

	/**
	 * 수신 메시지 전달 및 연결 종료를 위한 핸들러
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PushLog.d("OffmessageConnectThread", "### [Handler] action: " + msg.what);
			Bundle bundle = msg.getData();
			if (msg.what == DISCONNCET_ACTION) {
				try {
					// Disconnects only while the client is still connected; a session that has
					// already dropped leaves the field set.
					if(offmessageConnection != null && offmessageConnection.isConnected()){
						offmessageConnection.disconnect();
						offmessageConnection = null;
					}
				} catch (MqttException e) {
					e.printStackTrace();
				}
			} else {
				try {
					String data = bundle.getString(ENCODED_DATA_KEY);
					String msgID = bundle.getString(MESSAGEID_KEY);
					byte[] payload = bundle.getByteArray(PAYLOAD_KEY);
					// Exceptions from parsing or broadcasting are caught here, so one bad payload
					// does not stop later messages from being handled.
					sendBroadcast(context, data, msgID, payload);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	public OffmessageConnectTask(Context context, String OffmessageUpnsUrl, String clientId) {
		// Keeps the application context, so the task does not hold an Activity beyond its
		// lifetime.
		this.context = context.getApplicationContext();
		this.OffmessageUpnsUrl = OffmessageUpnsUrl;
		this.clientId = clientId;
	}

	public void start() {
		new OffmessageConnectThread().start();
	}

	/**
	 * UPNS Agent 접속 Thread
	 */
	class OffmessageConnectThread extends Thread {
		public void run() {
			try {
				// With an empty or null URL, the thread ends without connecting or scheduling a
				// disconnect.
				if (!TextUtils.isEmpty(OffmessageUpnsUrl)) {
					// MemoryPersistence keeps in-flight message state only in memory, so it is
					// lost with the process.
					offmessageConnection = new MqttClient(OffmessageUpnsUrl, clientId, new MemoryPersistence());

					offmessageConnection.setCallback(new MqttCallback() {

						@Override
						public void pingResponse() {
							PushLog.d("OffmessageConnectThread", "### [OffmessageConnectThread] pingResponse");
						}

						@Override
						public void messageArrived(MqttTopic topic, MqttMessage message, String msgId) throws Exception {
							PushLog.d("OffmessageConnectThread", "### [OffmessageConnectThread] messageArrived #1");
							try {
								byte[] payload = message.getPayload();

								String data = new String(payload, "UTF-8");

								PushLog.d("OffmessageConnectThread", "[OffmessageConnectThread] messageArrived with id: raw data: "+data);
								//URLDecode
								data = URLDecoder.decode(data, "UTF-8");
								PushLog.d("OffmessageConnectThread", "[OffmessageConnectThread] messageArrived_2 decoded data: "+data);


								// "$session_check" payloads are dropped here instead of being
								// broadcast.
								if (data != null && !data.equals("$session_check")) {
									Message msg = handler.obtainMessage(SEND_BRAODCAST_ACTION);
									msg.what = SEND_BRAODCAST_ACTION;
									Bundle bundle = new Bundle();
									bundle.putString(ENCODED_DATA_KEY,data);
									bundle.putString(MESSAGEID_KEY,msgId);
									bundle.putByteArray(PAYLOAD_KEY,payload);
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void messageArrived(MqttTopic topic, MqttMessage message) throws Exception {
							PushLog.d("OffmessageConnectThread", "### [OffmessageConnectThread] messageArrived #2");
							try {
								byte[] payload = message.getPayload();
								String data = new String(payload, "UTF-8");

								PushLog.d("OffmessageConnectThread", "[OffmessageConnectThread] messageArrived raw data: "+data);
								//URLDecode
								data = URLDecoder.decode(data, "UTF-8");
								PushLog.d("OffmessageConnectThread", "[OffmessageConnectThread] messageArrived_1 decoded data: "+data);


								if (data != null && !data.equals("$session_check")) {
									Message msg = handler.obtainMessage(SEND_BRAODCAST_ACTION);
									msg.what = SEND_BRAODCAST_ACTION;
									Bundle bundle = new Bundle();
									bundle.putString(ENCODED_DATA_KEY,data);
									bundle.putString(MESSAGEID_KEY,"");
									bundle.putByteArray(PAYLOAD_KEY,payload);
									msg.setData(bundle);
									handler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void deliveryComplete(MqttDeliveryToken token) {
							PushLog.d("OffmessageConnectThread", "### [OffmessageConnectThread] deliveryComplete");
						}

						@Override
						public void connectionLost(Throwable cause) {
							PushLog.d("OffmessageConnectThread", "### [OffmessageConnectThread] connectionLost");
						}
					});

					MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
					// With clean session off, the broker keeps the subscription and queued
					// messages for this client id between connections. Messages sent while the
					// device was offline can therefore arrive in this session.
					mqttConnectOptions.setCleanSession(false);
					mqttConnectOptions.setConnectionTimeout(10);
					mqttConnectOptions.setKeepAliveInterval(6000);
					mqttConnectOptions.setKeepAliveWaitSecs(1000);
					// The password is the client id's hashCode in hex; for example, "ab" hashes to
					// 3105, which gives "c21".
					String passwd = Integer.toHexString(clientId.hashCode());
					mqttConnectOptions.setUserName(clientId);
					mqttConnectOptions.setPassword(passwd.toCharArray());

					offmessageConnection.connect(mqttConnectOptions);
					// Subscribes to a topic named after the client id at QoS 1, so delivery is at
					// least once and the same message can arrive twice.
					offmessageConnection.subscribe(clientId, 1);

					PushLog.d("OffmessageConnectThread", "### [OffmessageConnectThread] 접속 성공!! OffmessageUpnsUrl:" + OffmessageUpnsUrl);
					PushLog.d("OffmessageConnectThread", "### [OffmessageConnectThread] 접속 성공!! 접속아이디:" + clientId
							+ " ::: 구독정보:" + clientId);

					Message msg = handler.obtainMessage(DISCONNCET_ACTION);
					msg.what = DISCONNCET_ACTION;
					// 180000 ms is three minutes. The session stays open that long and is then
					// closed by the handler, whatever has or has not arrived.
					handler.sendMessageDelayed(msg, 180000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a HEADER.ACTION of "SENDMSG" is handled; other actions return without a broadcast. A
	 * missing HEADER or BODY throws a JSONException to the caller.
	 */
	public static void sendBroadcast(Context context, String resStr, String msgID, byte[] payload) throws Exception {
		JSONObject jsonRes = new JSONObject(resStr);
		String actionResult = jsonRes.getJSONObject("HEADER")
				.getString("ACTION");
		JSONObject jsonBody = jsonRes.getJSONObject("BODY");

		if (TextUtils.equals(actionResult, "SENDMSG")) {	//푸쉬메시지 수신처리
			String psid = jsonBody.getString("PSID");
			// Stores the PSID from the message so later registration checks compare against it.
			PushUtils.setStringToStorage(
					"UPNS_PSID", psid, context.getApplicationContext());

			String sendAction = context.getPackageName() + ".UPNS_MESSAGE_ARRIVED";
			Intent intent = new Intent(sendAction);
			// This extra is filled before MESSAGE is replaced below, so JSON keeps the undecrypted
			// text while JSON_DECRYPT carries the decrypted one.
			intent.putExtra("JSON", jsonBody.toString());
			intent.putExtra("PSID", psid);
			intent.putExtra("UPNSMESSAGEID", msgID);
			intent.putExtra("ORIGINAL_PAYLOAD_STRING", resStr);
			intent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload);

			String pushString;
			try{
				// Decrypts the Base64 MESSAGE with the PSID as key. If that throws, the raw text
				// is used, so plain messages pass through unchanged.
				pushString = new String(
						SEED.decryptFromBase64(jsonBody.getString("MESSAGE"),psid));
			}catch (Exception e){
				pushString = jsonBody.getString("MESSAGE");
			}

			// decrypt message
			jsonBody.put("MESSAGE", pushString);

			// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps that are in the stopped
			// state.
			if(PushUtils.higherVersion3dot1()) intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

			// standard message jsonString
			intent.putExtra("JSON_DECRYPT", PushUtils.convertStandardJSONString(jsonBody.toString()));

			PushLog.d("OffmessageConnectThread", "[OffmessageConnectThread] sendBroadcast message: "+PushUtils.convertStandardJSONString(jsonBody.toString()));
			PushUtils.registerAndBroadCastForAndroidManifest(context, ".UPNS_MESSAGE_ARRIVED", intent);
		}
	}
}
