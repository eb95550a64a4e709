// Stand-in for the push maker's UPNS server (not their code): an embedded Moquette MQTT broker,
// written from how the library's UPNSService and OffmessageConnectTask connect and subscribe.
package pushstub;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptConnectionLostMessage;
import io.moquette.interception.messages.InterceptDisconnectMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.moquette.interception.messages.InterceptUnsubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The MQTT side. A device connects with its PSID as client id, clean session off, user name the
 * PSID (or ROLLBACK_CON) and password {@code Integer.toHexString(clientId.hashCode())}, and
 * subscribes to its PSID as topic at QoS 1. Connections without a user name are let in too (for a
 * shell subscriber); a user name with a wrong password is refused when the password check is on.
 *
 * <p>{@link #publish} sends at QoS 1. Moquette keeps queued QoS 1 messages for a persistent
 * session while its client is away. A message for a topic that nobody has subscribed to yet (a
 * device that registered but never connected) is held here and published when the first
 * subscription to that topic arrives.
 */
public final class UpnsServer {

    private static final String PUBLISHER_ID = "pushstub-receiver";

    static {
        // Moquette logs through slf4j to reload4j; without a configuration that prints warnings
        // about missing appenders. Show the broker's warnings and errors only.
        org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new org.apache.log4j.ConsoleAppender(new org.apache.log4j.PatternLayout("%p %c: %m%n")));
            root.setLevel(org.apache.log4j.Level.WARN);
        }
    }

    private final Server broker = new Server();
    private final boolean checkPassword;
    private final Object lock = new Object();
    /** topic -> ids of clients that hold a subscription to it (connected, or with a kept session) */
    private final Map<String, Set<String>> subscribers = new HashMap<>();
    /** ids of clients connected with clean session on: their subscriptions end with the connection */
    private final Set<String> cleanClients = new HashSet<>();
    /** topic -> payloads waiting for a first subscriber */
    private final Map<String, List<byte[]>> held = new HashMap<>();
    private int port;

    public UpnsServer(boolean checkPassword) {
        this.checkPassword = checkPassword;
    }

    /** Starts the broker on 127.0.0.1; port 0 picks a free one (see {@link #port()}). */
    public void start(int wantedPort) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(wantedPort));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("netty.epoll", "false");
        p.setProperty("intercept.thread_pool.size", "1"); // session events reach the tracker in order
        IAuthenticator auth = (clientId, username, password) -> !checkPassword
                || (password != null && Integer.toHexString(clientId.hashCode())
                        .equals(new String(password, StandardCharsets.UTF_8)));
        broker.startServer(new MemoryConfig(p), Collections.singletonList(new Tracker()), null, auth, null);
        port = boundPort();
        // With port 0, Moquette 0.17 reports the bound port only once the bind has completed.
        for (int i = 0; port == 0 && i < 500; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            port = boundPort();
        }
        if (port <= 0) {
            broker.stopServer();
            throw new IOException("the MQTT broker did not report its port");
        }
    }

    /** 0 until Moquette has recorded the bound port; reading it meanwhile can race its binder thread. */
    private int boundPort() {
        try {
            return broker.getPort();
        } catch (java.util.ConcurrentModificationException e) {
            return 0;
        }
    }

    public void stop() {
        broker.stopServer();
    }

    public int port() {
        return port;
    }

    /**
     * Publishes {@code payload} at QoS 1 to {@code topic}. Returns true if it went to the broker,
     * false if it is held until the topic's first subscriber.
     */
    public boolean publish(String topic, byte[] payload) {
        synchronized (lock) {
            if (subscribers.getOrDefault(topic, Collections.emptySet()).isEmpty()) {
                held.computeIfAbsent(topic, t -> new ArrayList<>()).add(payload);
                return false;
            }
        }
        send(topic, payload);
        return true;
    }

    /**
     * Drops what is held for {@code clientId}'s topic and the broker's session of that client, by
     * connecting as that client with clean session on (which ends a connection it has). Moquette
     * 0.17's disconnectAndPurgeClientState fails on a session whose client is away.
     */
    public void purge(String clientId) {
        synchronized (lock) {
            held.remove(clientId);
            dropClient(clientId);
        }
        try {
            MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, clientId, new MemoryPersistence());
            MqttConnectOptions o = new MqttConnectOptions();
            o.setCleanSession(true);
            c.connect(o);
            c.disconnect();
            c.close();
        } catch (MqttException e) {
            throw new IllegalStateException("could not purge the session of " + clientId, e);
        }
    }

    /** How many payloads are held for {@code topic}, waiting for its first subscriber. */
    public int heldCount(String topic) {
        synchronized (lock) {
            return held.getOrDefault(topic, Collections.emptyList()).size();
        }
    }

    /** Whether some client holds a subscription to {@code topic}. */
    public boolean hasSubscriber(String topic) {
        synchronized (lock) {
            return !subscribers.getOrDefault(topic, Collections.emptySet()).isEmpty();
        }
    }

    private void send(String topic, byte[] payload) {
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload))
                .build(), PUBLISHER_ID);
    }

    private void dropClient(String clientId) {
        for (Set<String> ids : subscribers.values()) {
            ids.remove(clientId);
        }
        cleanClients.remove(clientId);
    }

    /** Keeps {@link #subscribers} in step with the broker's sessions. */
    private final class Tracker extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "pushstub-upns-tracker";
        }

        @Override
        public void onConnect(InterceptConnectMessage msg) {
            synchronized (lock) {
                if (msg.isCleanSession()) {
                    dropClient(msg.getClientID()); // a clean connect discards the old session
                    cleanClients.add(msg.getClientID());
                }
            }
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            List<byte[]> waiting;
            synchronized (lock) {
                subscribers.computeIfAbsent(msg.getTopicFilter(), t -> new HashSet<>()).add(msg.getClientID());
                waiting = held.remove(msg.getTopicFilter());
            }
            if (waiting != null) {
                for (byte[] payload : waiting) {
                    send(msg.getTopicFilter(), payload);
                }
            }
        }

        @Override
        public void onUnsubscribe(InterceptUnsubscribeMessage msg) {
            synchronized (lock) {
                Set<String> ids = subscribers.get(msg.getTopicFilter());
                if (ids != null) {
                    ids.remove(msg.getClientID());
                }
            }
        }

        @Override
        public void onDisconnect(InterceptDisconnectMessage msg) {
            ended(msg.getClientID());
        }

        @Override
        public void onConnectionLost(InterceptConnectionLostMessage msg) {
            ended(msg.getClientID());
        }

        private void ended(String clientId) {
            synchronized (lock) {
                if (cleanClients.contains(clientId)) {
                    dropClient(clientId);
                }
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }
    }
}
