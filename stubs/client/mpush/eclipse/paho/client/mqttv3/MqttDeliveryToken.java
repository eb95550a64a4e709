/*
 * Stand-in for the push maker's own MQTT client API (not available here): the token of a
 * message this client published.
 */
package mpush.eclipse.paho.client.mqttv3;

public class MqttDeliveryToken {
	private final int messageId;

	public MqttDeliveryToken(int messageId) {
		this.messageId = messageId;
	}

	public int getMessageId() {
		return messageId;
	}
}
