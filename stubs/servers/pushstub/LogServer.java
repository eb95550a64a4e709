// Stand-in for the push maker's log server (not their code), written from what the push
// library's LogNetworkManager posts: a form with one field "log" (JSON text) to putAppLog.ctl.
package pushstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Records every log posted to {@code putAppLog.ctl} (any path prefix). */
public final class LogServer {

    /** One posted log: the "log" field's text and every field of the form. */
    public static final class Entry {
        public final long at;
        public final String log;
        public final Map<String, String> params;

        Entry(long at, String log, Map<String, String> params) {
            this.at = at;
            this.log = log;
            this.params = params;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private HttpServer http;
    private PrintStream trace;

    void start(int port, PrintStream trace) throws IOException {
        this.trace = trace;
        http = Requests.start(port, 2, this::serve);
    }

    void stop() {
        Requests.stop(http);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            if (!Requests.endpoint(ex).equals("putAppLog.ctl")) {
                Requests.reply(ex, 404, answer(ReceiverServer.NOT_FOUND, "no such endpoint: " + ex.getRequestURI().getPath()));
                return;
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                Requests.reply(ex, 405, answer(ReceiverServer.BAD_FIELD, "POST a form with the field log"));
                return;
            }
            Map<String, String> params;
            try {
                params = Requests.params(ex);
            } catch (RuntimeException badBody) {
                Requests.reply(ex, 400, answer(ReceiverServer.BAD_FIELD, "unreadable request body"));
                return;
            }
            String log = params.get("log");
            if (log == null || log.trim().isEmpty()) {
                Requests.reply(ex, 400, answer(ReceiverServer.BAD_FIELD, "missing field: log"));
                return;
            }
            synchronized (this) {
                entries.add(new Entry(System.currentTimeMillis(), log, params));
            }
            if (trace != null) {
                trace.println("log: " + log.replace('\n', ' '));
            }
            Requests.reply(ex, 200, answer(ReceiverServer.OK, "SUCCESS"));
        }
    }

    private static JsonObject answer(String code, String message) {
        JsonObject header = new JsonObject();
        header.addProperty("RESULT_CODE", code);
        header.addProperty("RESULT_BODY", message);
        JsonObject root = new JsonObject();
        root.add("HEADER", header);
        root.add("BODY", new JsonArray());
        return root;
    }

    /** The logs recorded so far, oldest first. */
    public synchronized List<Entry> entries() {
        return new ArrayList<>(entries);
    }
}
