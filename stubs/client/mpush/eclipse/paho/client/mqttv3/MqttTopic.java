/*
 * Stand-in for the push maker's own MQTT client API (not available here): the topic a message
 * arrived on.
 */
package mpush.eclipse.paho.client.mqttv3;

public class MqttTopic {
	private final String name;

	public MqttTopic(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
