// Stand-in for the push maker's receiver (UPMC) server (not their code), written from what the
// push library's ReceiverService, UPNSReceiverService and GCMReceiverService post and parse.
package pushstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receiver (UPMC) server: form POSTs to {@code <name>.ctl} (any path prefix), each answered
 * with {@code {"HEADER":{"RESULT_CODE":..,"RESULT_BODY":..},"BODY":..}}; RESULT_CODE "0000" is
 * success. BODY is an array of one object, except for rcv_comm_configuration and reAllocateUpns,
 * where it is an object. State is kept in memory for the life of the server.
 */
public final class ReceiverServer {

    public static final String OK = "0000";
    /** AUTHKEY missing, not issued here, expired, or issued for another APP_ID. */
    public static final String BAD_AUTHKEY = "40100";
    /** A required field is missing or malformed. */
    public static final String BAD_FIELD = "40200";
    /** The PSID, message or target user is not known. */
    public static final String NOT_FOUND = "40400";
    /** The stand-in itself failed (answered with HTTP 500). */
    public static final String INTERNAL = "50000";

    /** A device registration: one per (APP_ID, DEVICE_ID, PNSID). */
    public static final class Device {
        public final String psid;
        public final String appId;
        public final String deviceId;
        public final String pnsid;
        public volatile String cuid = "GUEST";
        public volatile String cname = "";
        public volatile String phoneNum = "";
        public volatile String deviceType = "";
        public volatile String upnsAddress = "";
        public volatile int badgeNo;
        public volatile long registeredAt;
        public volatile long lastAliveAt;
        public final Map<String, String> info = new ConcurrentHashMap<>();

        Device(String psid, String appId, String deviceId, String pnsid) {
            this.psid = psid;
            this.appId = appId;
            this.deviceId = deviceId;
            this.pnsid = pnsid;
        }
    }

    /** An auth key issued by asking_authorization.ctl. */
    public static final class AuthKey {
        public final String key;
        public final String appId;
        public final String cuid;
        public final String psid;
        public final long issuedAt;

        AuthKey(String key, String appId, String cuid, String psid, long issuedAt) {
            this.key = key;
            this.appId = appId;
            this.cuid = cuid;
            this.psid = psid;
            this.issuedAt = issuedAt;
        }
    }

    /** A message accepted by rcv_register_message.ctl, with its state per target PSID. */
    public static final class Message {
        public final String seqNo;
        public final String target;
        public final String text;
        public final Map<String, String> fields;
        /** PSID -> PUBLISHED, HELD (waiting for the device's first subscription), RECEIVED or READ */
        public final Map<String, String> status = Collections.synchronizedMap(new LinkedHashMap<>());

        Message(String seqNo, String target, String text, Map<String, String> fields) {
            this.seqNo = seqNo;
            this.target = target;
            this.text = text;
            this.fields = fields;
        }
    }

    /** A receipt (rcv_register_sent_ack) or read (rcv_register_send_result) acknowledgement. */
    public static final class Ack {
        public final String endpoint;
        public final String seqNo;
        public final String psid;
        public final Map<String, String> params;
        public final long at;

        Ack(String endpoint, String seqNo, String psid, Map<String, String> params, long at) {
            this.endpoint = endpoint;
            this.seqNo = seqNo;
            this.psid = psid;
            this.params = params;
            this.at = at;
        }
    }

    /** Thrown by a handler to answer with a failure code. */
    private static final class Failure extends Exception {
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Handler {
        JsonElement handle(Map<String, String> p) throws Failure;
    }

    private final UpnsServer upns;
    private final PushServers.Settings settings;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<String> objectBodies = Set.of("rcv_comm_configuration.ctl", "reAllocateUpns.ctl");

    private final Map<String, AuthKey> authKeys = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();
    private final Map<String, Message> messages = new LinkedHashMap<>();
    private final List<Ack> acks = new ArrayList<>();
    private long nextSeqNo = 1;
    private int reallocations;

    private HttpServer http;
    private PrintStream trace;

    ReceiverServer(UpnsServer upns, PushServers.Settings settings) {
        this.upns = upns;
        this.settings = settings;
        handlers.put("asking_authorization.ctl", this::askingAuthorization);
        handlers.put("rcv_register_service.ctl", p -> registerService(p, false));
        handlers.put("new_rcv_register_service_and_user.ctl", p -> registerService(p, true));
        handlers.put("rcv_get_service.ctl", this::getService);
        handlers.put("rcv_delete_service.ctl", this::deleteService);
        handlers.put("rcv_register_user.ctl", this::registerUser);
        handlers.put("rcv_delete_user.ctl", this::deleteUser);
        handlers.put("rcv_register_message.ctl", this::registerMessage);
        handlers.put("rcv_register_sent_ack.ctl", p -> ack(p, "rcv_register_sent_ack.ctl", "RECEIVED"));
        handlers.put("rcv_register_send_result.ctl", p -> ack(p, "rcv_register_send_result.ctl", "READ"));
        handlers.put("rcv_comm_configuration.ctl", this::commConfiguration);
        handlers.put("reAllocateUpns.ctl", this::reAllocateUpns);
        handlers.put("rcv_register_usergroup_user.ctl", p -> group(p, true));
        handlers.put("rcv_delete_usergroup_user.ctl", p -> group(p, false));
        handlers.put("rcv_init_badgeNo.ctl", this::initBadgeNo);
        handlers.put("rcv_appAlive.ctl", this::appAlive);
    }

    void start(int port, PrintStream trace) throws IOException {
        this.trace = trace;
        http = Requests.start(port, 4, this::serve);
    }

    void stop() {
        Requests.stop(http);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String name = Requests.endpoint(ex);
            Handler handler = handlers.get(name);
            if (handler == null) {
                Requests.reply(ex, 404, reply(NOT_FOUND, "no such endpoint: " + ex.getRequestURI().getPath(), new JsonArray()));
                return;
            }
            Map<String, String> params;
            JsonObject answer;
            try {
                params = Requests.params(ex);
            } catch (RuntimeException badBody) {
                Requests.reply(ex, 400, reply(BAD_FIELD, "unreadable request body", new JsonArray()));
                return;
            }
            try {
                JsonElement body;
                synchronized (this) {
                    body = handler.handle(params);
                }
                answer = reply(OK, "SUCCESS", body);
            } catch (Failure f) {
                JsonElement empty = objectBodies.contains(name) ? new JsonObject() : emptyArrayBody();
                answer = reply(f.code, f.getMessage(), empty);
            } catch (RuntimeException e) {
                e.printStackTrace();
                Requests.reply(ex, 500, reply(INTERNAL, String.valueOf(e), new JsonArray()));
                return;
            }
            if (trace != null) {
                trace.println("receiver: " + name + " " + params + " -> " + answer);
            }
            Requests.reply(ex, 200, answer);
        }
    }

    /** [{}]: callers that read BODY[0] before RESULT_CODE then still reach the code. */
    private static JsonArray emptyArrayBody() {
        JsonArray a = new JsonArray();
        a.add(new JsonObject());
        return a;
    }

    private static JsonObject reply(String code, String message, JsonElement body) {
        JsonObject header = new JsonObject();
        header.addProperty("RESULT_CODE", code);
        header.addProperty("RESULT_BODY", message);
        JsonObject root = new JsonObject();
        root.add("HEADER", header);
        root.add("BODY", body);
        return root;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    // ---- checks ----

    private static String required(Map<String, String> p, String name) throws Failure {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) {
            throw new Failure(BAD_FIELD, "missing field: " + name);
        }
        return v.trim();
    }

    private static String optional(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v.trim();
    }

    private AuthKey checkAuth(Map<String, String> p) throws Failure {
        String key = optional(p, "AUTHKEY");
        AuthKey issued = authKeys.get(key);
        if (issued == null) {
            throw new Failure(BAD_AUTHKEY, key.isEmpty() ? "missing AUTHKEY" : "unknown AUTHKEY");
        }
        long ttl = settings.authKeyTtlSeconds;
        if (ttl > 0 && System.currentTimeMillis() - issued.issuedAt > ttl * 1000) {
            authKeys.remove(key);
            throw new Failure(BAD_AUTHKEY, "expired AUTHKEY");
        }
        String appId = optional(p, "APP_ID");
        if (!appId.isEmpty() && !issued.appId.equals(appId)) {
            throw new Failure(BAD_AUTHKEY, "AUTHKEY was issued for another APP_ID");
        }
        return issued;
    }

    private Device knownDevice(Map<String, String> p) throws Failure {
        String psid = required(p, "PSID");
        Device d = devices.get(psid);
        if (d == null) {
            throw new Failure(NOT_FOUND, "PSID not registered: " + psid);
        }
        return d;
    }

    private Device findDevice(String appId, String deviceId, String pnsid) {
        for (Device d : devices.values()) {
            if (d.appId.equals(appId) && d.deviceId.equals(deviceId) && d.pnsid.equals(pnsid)) {
                return d;
            }
        }
        return null;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private String upnsIp() {
        return "127.0.0.1";
    }

    private String upnsPort() {
        return String.valueOf(upns.port());
    }

    // ---- endpoints ----

    private JsonElement askingAuthorization(Map<String, String> p) throws Failure {
        // CUID is GUEST, TMP0GUEST, TMP0<cuid> or the user's id; PSID may be empty before the
        // first registration. Only APP_ID and CUID are needed to issue a key.
        String appId = optional(p, "APP_ID"); // empty where the app has no licence file
        String cuid = required(p, "CUID");
        String key = randomHex(16);
        authKeys.put(key, new AuthKey(key, appId, cuid, optional(p, "PSID"), System.currentTimeMillis()));
        JsonObject o = new JsonObject();
        o.addProperty("AUTHKEY", key);
        return one(o);
    }

    private JsonElement registerService(Map<String, String> p, boolean withUser) throws Failure {
        AuthKey auth = checkAuth(p);
        String appId = optional(p, "APP_ID"); // empty where the app has no licence file
        String deviceId = required(p, "DEVICE_ID");
        String pnsid = required(p, "PNSID");
        // new_rcv_register_service_and_user URL-encodes CUID and CNAME before the form encoding.
        String cuid = withUser ? Requests.decodeAgain(required(p, "CUID")) : optional(p, "CUID");
        String givenPsid = optional(p, "PSID");
        Device d = findDevice(appId, deviceId, pnsid);
        if (d != null && !givenPsid.isEmpty() && !givenPsid.equals(d.psid)) {
            // a new token for this device (GCM): the old registration goes away
            devices.remove(d.psid);
            upns.purge(d.psid);
            d = null;
        }
        if (d == null) {
            String psid = givenPsid;
            if (psid.isEmpty()) {
                do {
                    psid = "U" + randomHex(8); // 17 characters: a valid MQTT client id and topic
                } while (devices.containsKey(psid));
            }
            d = new Device(psid, appId, deviceId, pnsid);
            devices.put(psid, d);
        }
        String previousUpns = d.upnsAddress;
        d.cuid = cuid.isEmpty() ? "GUEST" : cuid;
        d.cname = withUser ? Requests.decodeAgain(optional(p, "CNAME")) : optional(p, "CNAME");
        d.phoneNum = optional(p, "PHONENUM");
        d.deviceType = optional(p, "DEVICE_TYPE");
        d.upnsAddress = upnsIp() + ":" + upnsPort();
        d.registeredAt = System.currentTimeMillis();
        for (String k : new String[] {"DEVICE_MD", "OS_VER", "APP_VER"}) {
            if (p.containsKey(k)) {
                d.info.put(k, p.get(k));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("AUTHKEY", auth.key);
        o.addProperty("PSID", d.psid);
        o.addProperty("CUID", d.cuid);
        o.addProperty("UPNSIP", upnsIp());
        o.addProperty("PORT", upnsPort());
        String[] pre = (previousUpns.isEmpty() ? d.upnsAddress : previousUpns).split(":");
        o.addProperty("PRE_UPNSIP", pre[0]);
        o.addProperty("PRE_PORT", pre[1]);
        return one(o);
    }

    private JsonElement getService(Map<String, String> p) throws Failure {
        checkAuth(p);
        String psid = optional(p, "PSID");
        Device d = psid.isEmpty()
                ? findDevice(optional(p, "APP_ID"), optional(p, "DEVICE_ID"), optional(p, "PNSID"))
                : devices.get(psid);
        String cuid = optional(p, "CUID");
        String state;
        if (d == null) {
            state = "N";
        } else if (!cuid.isEmpty() && !cuid.equals(d.cuid)) {
            state = "C"; // the device is registered, but for another user
        } else {
            state = "Y";
        }
        if (d != null) {
            for (String k : new String[] {"DEVICE_MD", "OS_VER", "APP_VER"}) {
                if (p.containsKey(k)) {
                    d.info.put(k, p.get(k));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("ISREGISTERED", state);
        o.addProperty("PSID", d == null ? "" : d.psid);
        o.addProperty("CUID", d == null ? "" : d.cuid);
        return one(o);
    }

    private JsonElement deleteService(Map<String, String> p) throws Failure {
        checkAuth(p);
        Device d = knownDevice(p);
        devices.remove(d.psid);
        upns.purge(d.psid);
        JsonObject o = new JsonObject();
        o.addProperty("PSID", d.psid);
        return one(o);
    }

    private JsonElement registerUser(Map<String, String> p) throws Failure {
        checkAuth(p);
        Device d = knownDevice(p);
        // The library URL-encodes CUID and CNAME here (except when it re-registers as GUEST).
        d.cuid = Requests.decodeAgain(required(p, "CUID"));
        if (p.containsKey("CNAME")) {
            d.cname = Requests.decodeAgain(optional(p, "CNAME"));
        }
        if (p.containsKey("PHONENUM")) {
            d.phoneNum = optional(p, "PHONENUM");
        }
        String group = optional(p, "GROUPSEQ");
        if (!group.isEmpty()) {
            groups.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(d.cuid);
        }
        JsonObject o = new JsonObject();
        o.addProperty("PSID", d.psid);
        o.addProperty("CUID", d.cuid);
        return one(o);
    }

    private JsonElement deleteUser(Map<String, String> p) throws Failure {
        checkAuth(p);
        Device d = knownDevice(p);
        d.cuid = "GUEST";
        JsonObject o = new JsonObject();
        o.addProperty("PSID", d.psid);
        o.addProperty("CUID", d.cuid);
        return one(o);
    }

    private JsonElement registerMessage(Map<String, String> p) throws Failure {
        checkAuth(p);
        // The library URL-encodes MESSAGE before the form encoding; plain text without '%' or
        // '+' is unchanged by the second decoding.
        String text = Requests.decodeAgain(required(p, "MESSAGE"));
        String appId = optional(p, "APP_ID");
        String target = required(p, "CUID"); // the library always sends TARGET=CUID
        List<Device> to = new ArrayList<>();
        for (Device d : devices.values()) {
            if (target.equals(d.cuid) && (appId.isEmpty() || appId.equals(d.appId))) {
                to.add(d);
            }
        }
        if (to.isEmpty()) {
            throw new Failure(NOT_FOUND, "no device registered for CUID " + target);
        }
        String seqNo = String.valueOf(nextSeqNo++);
        Map<String, String> fields = new LinkedHashMap<>(p);
        fields.remove("AUTHKEY");
        Message m = new Message(seqNo, "CUID:" + target, text, fields);
        String sendDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        JsonArray sentTo = new JsonArray();
        int n = 0;
        for (Device d : to) {
            d.badgeNo++;
            JsonObject body = new JsonObject();
            for (String k : new String[] {"APP_ID", "SENDERCODE", "SOUNDFILE", "PRIORITY", "TYPE", "EXT",
                    "SERVICECODE", "ISPUBLICPUSH", "RESERVEDDATE", "DB_IN"}) {
                if (p.containsKey(k)) {
                    body.addProperty(k, p.get(k));
                }
            }
            body.addProperty("PSID", d.psid);
            body.addProperty("CUID", d.cuid);
            body.addProperty("MESSAGE", text);
            body.addProperty("SEQNO", seqNo);
            body.addProperty("MESSAGEID", seqNo + "-" + (++n));
            body.addProperty("SENDDATE", sendDate);
            body.addProperty("BADGENO", String.valueOf(d.badgeNo));
            if (!body.has("DB_IN")) {
                body.addProperty("DB_IN", "Y");
            }
            JsonObject header = new JsonObject();
            header.addProperty("ACTION", "SENDMSG");
            JsonObject payload = new JsonObject();
            payload.add("HEADER", header);
            payload.add("BODY", body);
            byte[] bytes = URLEncoder.encode(payload.toString(), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
            m.status.put(d.psid, upns.publish(d.psid, bytes) ? "PUBLISHED" : "HELD");
            sentTo.add(d.psid);
        }
        messages.put(seqNo, m);
        JsonObject o = new JsonObject();
        o.addProperty("SEQNO", seqNo);
        o.addProperty("SENDCOUNT", String.valueOf(to.size()));
        o.add("PSIDS", sentTo);
        return one(o);
    }

    private JsonElement ack(Map<String, String> p, String endpoint, String status) throws Failure {
        // The library sends these acks without an AUTHKEY.
        String seqNo = required(p, "SEQNO");
        String psid = required(p, "PSID");
        Message m = messages.get(seqNo);
        if (m == null || !m.status.containsKey(psid)) {
            throw new Failure(NOT_FOUND, "no message " + seqNo + " for PSID " + psid);
        }
        String before = m.status.get(psid);
        if (!"READ".equals(before)) {
            m.status.put(psid, status);
        }
        Device d = devices.get(psid);
        if (status.equals("READ") && !"READ".equals(before) && d != null && d.badgeNo > 0) {
            d.badgeNo--;
        }
        acks.add(new Ack(endpoint, seqNo, psid, new LinkedHashMap<>(p), System.currentTimeMillis()));
        JsonObject o = new JsonObject();
        o.addProperty("SEQNO", seqNo);
        o.addProperty("PSID", psid);
        o.addProperty("STATUS", m.status.get(psid));
        return one(o);
    }

    private JsonElement commConfiguration(Map<String, String> p) throws Failure {
        checkAuth(p);
        JsonObject o = new JsonObject();
        o.addProperty("RECONNECT_PERIOD", String.valueOf(settings.reconnectPeriod));
        o.addProperty("KEEPALIVE_PERIOD", String.valueOf(settings.keepAlivePeriod));
        o.addProperty("SERVICE_STOP", settings.serviceStop);
        if (!settings.version.isEmpty()) {
            o.addProperty("VERSION", settings.version);
        }
        o.addProperty("CONNECT_IP", upnsIp());
        o.addProperty("CONNECT_PORT", upnsPort());
        return o;
    }

    private JsonElement reAllocateUpns(Map<String, String> p) throws Failure {
        checkAuth(p);
        reallocations++;
        Device d = findDevice(optional(p, "APP_ID"), optional(p, "DEVICE_ID"), optional(p, "PNSID"));
        if (d != null) {
            d.upnsAddress = upnsIp() + ":" + upnsPort();
        }
        JsonObject o = new JsonObject();
        o.addProperty("UPNSIP", upnsIp());
        o.addProperty("PORT", upnsPort());
        return o;
    }

    private JsonElement group(Map<String, String> p, boolean add) throws Failure {
        checkAuth(p);
        String cuid = required(p, "CUID");
        String group = required(p, "GROUPSEQ");
        boolean changed;
        if (add) {
            changed = groups.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(cuid);
        } else {
            Set<String> members = groups.get(group);
            changed = members != null && members.remove(cuid);
            if (members != null && members.isEmpty()) {
                groups.remove(group);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("GROUPSEQ", group);
        o.addProperty("CUID", cuid);
        o.addProperty("CHANGED", changed ? "Y" : "N");
        return one(o);
    }

    private JsonElement initBadgeNo(Map<String, String> p) throws Failure {
        checkAuth(p);
        Device d = knownDevice(p);
        String badge = required(p, "BADGENO");
        try {
            int n = Integer.parseInt(badge);
            if (n < 0) {
                throw new NumberFormatException();
            }
            d.badgeNo = n;
        } catch (NumberFormatException e) {
            throw new Failure(BAD_FIELD, "BADGENO must be a number from 0: " + badge);
        }
        JsonObject o = new JsonObject();
        o.addProperty("PSID", d.psid);
        o.addProperty("BADGENO", String.valueOf(d.badgeNo));
        return one(o);
    }

    private JsonElement appAlive(Map<String, String> p) throws Failure {
        checkAuth(p);
        Device d = knownDevice(p);
        d.lastAliveAt = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("PSID", d.psid);
        o.addProperty("ALIVE_DATE", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(d.lastAliveAt)));
        return one(o);
    }

    // ---- state, for tests ----

    public synchronized Device device(String psid) {
        return devices.get(psid);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized int authKeyCount() {
        return authKeys.size();
    }

    /** Forgets every issued key, as after a server-side key reset: the next use answers 40100. */
    public synchronized void revokeAuthKeys() {
        authKeys.clear();
    }

    public synchronized Set<String> groupMembers(String group) {
        return new LinkedHashSet<>(groups.getOrDefault(group, Collections.emptySet()));
    }

    public synchronized Message message(String seqNo) {
        return messages.get(seqNo);
    }

    public synchronized List<Message> messages() {
        return new ArrayList<>(messages.values());
    }

    public synchronized List<Ack> acks() {
        return new ArrayList<>(acks);
    }

    public synchronized int reallocations() {
        return reallocations;
    }
}
