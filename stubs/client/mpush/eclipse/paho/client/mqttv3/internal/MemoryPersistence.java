/*
 * Stand-in for the push maker's own MQTT client API (not available here): Paho's in-memory
 * persistence.
 */
package mpush.eclipse.paho.client.mqttv3.internal;

public class MemoryPersistence extends org.eclipse.paho.client.mqttv3.persist.MemoryPersistence {
}
