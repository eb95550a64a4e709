/*
 * Stand-in for the push maker's own MQTT client API (not available here). Reason codes are
 * Paho's, whose client does the work.
 */
package mpush.eclipse.paho.client.mqttv3;

public class MqttException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int reasonCode;

	public MqttException(int reasonCode, Throwable cause) {
		super("MQTT reason code " + reasonCode, cause);
		this.reasonCode = reasonCode;
	}

	static MqttException of(org.eclipse.paho.client.mqttv3.MqttException e) {
		return new MqttException(e.getReasonCode(), e);
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
