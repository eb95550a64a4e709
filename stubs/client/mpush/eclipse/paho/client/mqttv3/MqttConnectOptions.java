/*
 * Stand-in for the push maker's own MQTT client API (not available here): Paho's options plus
 * how long a keep-alive ping waits for its answer.
 */
package mpush.eclipse.paho.client.mqttv3;

public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {
	private int keepAliveWaitSecs = 10;

	public void setKeepAliveWaitSecs(int keepAliveWaitSecs) {
		this.keepAliveWaitSecs = keepAliveWaitSecs;
	}

	public int getKeepAliveWaitSecs() {
		return keepAliveWaitSecs;
	}
}
