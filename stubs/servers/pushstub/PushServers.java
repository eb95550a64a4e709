// Stand-in for the push maker's servers (not their code): starts the receiver (UPMC), UPNS (MQTT)
// and log stand-ins together on 127.0.0.1, from the command line or in-process from tests.
package pushstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Settings (a properties file, or {@code name=value} arguments; later ones win):
 * <pre>
 * receiver.port=18080     HTTP, the receiver (UPMC) server; 0 picks a free port
 * upns.port=11883         MQTT, the UPNS server (answered as UPNSIP/PORT and CONNECT_IP/CONNECT_PORT)
 * log.port=18081          HTTP, the log server
 * upns.checkPassword=true a client that gives a user name must give hex(clientId.hashCode()) as password
 * auth.ttlSeconds=0       issued AUTHKEYs expire after this long (0: never)
 * config.keepalivePeriod=1 rcv_comm_configuration KEEPALIVE_PERIOD (the client multiplies it by 60)
 * config.reconnectPeriod=5 rcv_comm_configuration RECONNECT_PERIOD (minutes)
 * config.serviceStop=N    rcv_comm_configuration SERVICE_STOP
 * config.version=         rcv_comm_configuration VERSION (left out when empty)
 * trace=false             print each request and answer to standard output (the command line sets true)
 * </pre>
 */
public final class PushServers implements AutoCloseable {

    /** The settings in force. */
    public static final class Settings {
        public final int receiverPort;
        public final int upnsPort;
        public final int logPort;
        public final boolean checkPassword;
        public final long authKeyTtlSeconds;
        public final long keepAlivePeriod;
        public final long reconnectPeriod;
        public final String serviceStop;
        public final String version;
        public final boolean trace;

        public Settings(Properties p) {
            receiverPort = Integer.parseInt(p.getProperty("receiver.port", "18080").trim());
            upnsPort = Integer.parseInt(p.getProperty("upns.port", "11883").trim());
            logPort = Integer.parseInt(p.getProperty("log.port", "18081").trim());
            checkPassword = Boolean.parseBoolean(p.getProperty("upns.checkPassword", "true").trim());
            authKeyTtlSeconds = Long.parseLong(p.getProperty("auth.ttlSeconds", "0").trim());
            keepAlivePeriod = Long.parseLong(p.getProperty("config.keepalivePeriod", "1").trim());
            reconnectPeriod = Long.parseLong(p.getProperty("config.reconnectPeriod", "5").trim());
            serviceStop = p.getProperty("config.serviceStop", "N").trim();
            version = p.getProperty("config.version", "").trim();
            trace = Boolean.parseBoolean(p.getProperty("trace", "false").trim());
        }
    }

    private final Settings settings;
    private final UpnsServer upns;
    private final ReceiverServer receiver;
    private final LogServer log;

    private PushServers(Settings settings) {
        this.settings = settings;
        this.upns = new UpnsServer(settings.checkPassword);
        this.receiver = new ReceiverServer(upns, settings);
        this.log = new LogServer();
    }

    /** Starts all three servers; close() stops them. Use port 0 in tests for free ports. */
    public static PushServers start(Properties properties) throws IOException {
        PushServers s = new PushServers(new Settings(properties));
        PrintStream trace = s.settings.trace ? System.out : null;
        try {
            s.upns.start(s.settings.upnsPort);
            s.receiver.start(s.settings.receiverPort, trace);
            s.log.start(s.settings.logPort, trace);
        } catch (IOException | RuntimeException e) {
            s.close();
            throw e;
        }
        return s;
    }

    /** Starts all three on free ports, for tests. */
    public static PushServers startOnFreePorts() throws IOException {
        Properties p = new Properties();
        p.setProperty("receiver.port", "0");
        p.setProperty("upns.port", "0");
        p.setProperty("log.port", "0");
        return start(p);
    }

    /** The receiver server's base URL, ending in "/" (the library's RECEIVER_SERVER_URL form). */
    public String receiverUrl() {
        return "http://127.0.0.1:" + receiver.port() + "/";
    }

    /** The UPNS server's URL in the library's UPNS_SERVER_URL form. */
    public String upnsUrl() {
        return "tcp://127.0.0.1:" + upns.port();
    }

    /** The log server's base URL, ending in "/" (the library's LOG_SERVER_URL form). */
    public String logUrl() {
        return "http://127.0.0.1:" + log.port() + "/";
    }

    public ReceiverServer receiver() {
        return receiver;
    }

    public UpnsServer upns() {
        return upns;
    }

    public LogServer log() {
        return log;
    }

    public Settings settings() {
        return settings;
    }

    @Override
    public void close() {
        log.stop();
        receiver.stop();
        upns.stop();
    }

    /** Arguments: properties files and name=value settings, in order. Runs until stopped. */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.setProperty("trace", "true");
        for (String arg : args) {
            if (arg.contains("=")) {
                p.load(new java.io.StringReader(arg));
            } else {
                try (InputStream in = Files.newInputStream(Paths.get(arg))) {
                    p.load(in);
                }
            }
        }
        PushServers servers = start(p);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            servers.close();
            stopped.countDown();
        }));
        System.out.println("receiver (UPMC) server: " + servers.receiverUrl());
        System.out.println("UPNS (MQTT) server:     " + servers.upnsUrl());
        System.out.println("log server:             " + servers.logUrl());
        System.out.println("Running; stop with Ctrl-C.");
        stopped.await();
    }
}
