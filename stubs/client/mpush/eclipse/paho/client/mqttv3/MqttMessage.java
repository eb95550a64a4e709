/*
 * Stand-in for the push maker's own MQTT client API (not available here): a received message.
 */
package mpush.eclipse.paho.client.mqttv3;

public class MqttMessage {
	private final byte[] payload;
	private final int qos;

	public MqttMessage(byte[] payload, int qos) {
		this.payload = payload;
		this.qos = qos;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getQos() {
		return qos;
	}

	@Override
	public String toString() {
		return new String(payload, java.nio.charset.StandardCharsets.UTF_8);
	}
}
