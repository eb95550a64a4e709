/*
 * Stand-in for the push maker's own MQTT client (not available here), written from the calls
 * that UPNSService and OffmessageConnectTask make. The work is handed to Eclipse Paho's
 * MqttAsyncClient: connect, subscribe, QoS 1 delivery, manual acks and keep-alive pings, whose
 * answers reach MqttCallback.pingResponse.
 */
package mpush.eclipse.paho.client.mqttv3;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

public class MqttClient {
	private final MqttAsyncClient client;
	private volatile MqttCallback callback;
	private long pingWaitMillis = 10000L;

	private final IMqttActionListener pingListener = new IMqttActionListener() {
		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
			MqttCallback cb = callback;
			if (cb != null) cb.pingResponse();
		}

		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		}
	};

	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
		this(serverURI, clientId, persistence, false);
	}

	/** With manualAck set, a QoS 1 message is acknowledged only by pubAck(msgId). */
	public MqttClient(String serverURI, String clientId, MqttClientPersistence persistence, boolean manualAck) throws MqttException {
		try {
			client = new MqttAsyncClient(serverURI, clientId, persistence, new PingSender());
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
		client.setManualAcks(manualAck);
	}

	public void setCallback(MqttCallback cb) {
		callback = cb;
		client.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				cb.connectionLost(cause);
			}

			@Override
			public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) throws Exception {
				MqttMessage received = new MqttMessage(message.getPayload(), message.getQos());
				if (message.getQos() == 0) {
					cb.messageArrived(new MqttTopic(topic), received);
				} else {
					cb.messageArrived(new MqttTopic(topic), received, String.valueOf(message.getId()));
				}
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				cb.deliveryComplete(new MqttDeliveryToken(token.getMessageId()));
			}
		});
	}

	public void connect(MqttConnectOptions options) throws MqttException {
		pingWaitMillis = options.getKeepAliveWaitSecs() * 1000L;
		try {
			client.connect(options).waitForCompletion();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	public void subscribe(String topic, int qos) throws MqttException {
		try {
			client.subscribe(topic, qos).waitForCompletion();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	/** Acknowledges a message received in manual-ack mode. */
	public void pubAck(String messageId) throws MqttException {
		try {
			client.messageArrivedComplete(Integer.parseInt(messageId), 1);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	/**
	 * Keep-alive: sends a ping when one is due and waits up to the keep-alive wait time for its
	 * answer. A client that is not connected throws.
	 */
	public void sendNotifyAll() throws MqttException {
		try {
			IMqttToken token = client.checkPing(null, pingListener);
			if (token != null) token.waitForCompletion(pingWaitMillis);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	public void disconnect() throws MqttException {
		disconnect(30000L);
	}

	public void disconnect(long quiesceTimeout) throws MqttException {
		try {
			client.disconnect(quiesceTimeout).waitForCompletion();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw MqttException.of(e);
		}
	}

	/** Paho's keep-alive timer, reporting each answered ping to the callback. */
	private class PingSender implements MqttPingSender {
		private ClientComms comms;
		private Timer timer;

		@Override
		public void init(ClientComms comms) {
			this.comms = comms;
		}

		@Override
		public synchronized void start() {
			timer = new Timer("MQTT Ping: " + comms.getClient().getClientId(), true);
			schedule(comms.getKeepAlive());
		}

		@Override
		public synchronized void stop() {
			if (timer != null) timer.cancel();
			timer = null;
		}

		@Override
		public synchronized void schedule(long delayInMilliseconds) {
			if (timer == null) return;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					comms.checkForActivity(pingListener);
				}
			}, delayInMilliseconds);
		}
	}
}
