/*
 * Stand-in for the push maker's own MQTT client API (not available here). Written from its
 * callers; the work is done by Eclipse Paho, see MqttClient.
 */
package mpush.eclipse.paho.client.mqttv3;

public interface MqttCallback {

	void connectionLost(Throwable cause);

	/** A message that came with no message id (QoS 0). */
	void messageArrived(MqttTopic topic, MqttMessage message) throws Exception;

	/** A message with its id; in manual-ack mode MqttClient.pubAck(msgId) acknowledges it. */
	void messageArrived(MqttTopic topic, MqttMessage message, String msgId) throws Exception;

	void deliveryComplete(MqttDeliveryToken token);

	/** The server answered a keep-alive ping. */
	void pingResponse();
}
