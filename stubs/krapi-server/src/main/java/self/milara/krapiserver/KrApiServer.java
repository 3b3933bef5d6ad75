// Stand-in for the KrApi server, the remote math service the app's krapi classes call (shared/KRAPI.md).
package self.milara.krapiserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stands in for the KrApi server: answers the calls of the KrApi contract (shared/KRAPI.md) on
 * localhost, port 8585 or the first argument, computing every pod with Symja on a worker thread.
 */
public class KrApiServer {

    /** Seconds a single pod may compute before it ends in an error. */
    private static final int TIMEOUT = 20;
    private static final String PROGRESS = "{\"status\":\"progress\"}";

    /** A stored input: the screen's data, its conf and, for the choicer, the repaired inputs. */
    private record Input(Object data, JSONObject conf, JSONArray choices) { }

    private static final Map<String, Input> inputs = new ConcurrentHashMap<>();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private static KrApiMath math;
    private static JSONObject examples;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8585;
        try (InputStream in = KrApiServer.class.getResourceAsStream("/examples.json")) {
            examples = new JSONObject(new JSONTokener(in));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", KrApiServer::handle);
        worker.submit(() -> {
            math = new KrApiMath();
            math.warmUp();
            return null;
        }).get();
        // The parser of add/input is warmed up too.
        KrApiMath.parseError("limit.function", "sin(x)");
        server.start();
        System.out.println("krapi-server ready on port " + port);
    }

    /**
     * Answers one call.
     */
    private static void handle(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getPath().substring("/v1/".length()).split("/");
        Map<String, String> q = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String call = path.length == 2 ? path[0] + "/" + path[1] : "";
        String answer;
        try {
            if (call.equals("add/input")) answer = add(q.get("pod"), q.get("input"), q.getOrDefault("conf", "{}"));
            else if (call.equals("get/choicer")) answer = ok(input(q.get("input_id")).choices());
            else if (call.equals("create/session")) answer = create(q.get("pod"), input(q.get("input_id")));
            else if (call.equals("get/examples")) answer = ok(examples.getJSONArray(q.get("pod")));
            else if (path[0].equals("session") && path.length == 2) answer = sessions.getOrDefault(path[1], error("Unknown session: " + path[1]));
            else if (path[0].equals("krcore-images") && path.length == 2 && KrApiMath.IMAGES.containsKey(path[1])) {
                send(x, 200, "image/png", KrApiMath.IMAGES.get(path[1]));
                return;
            } else {
                send(x, 404, "application/json", error("Not found: " + x.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (RuntimeException e) {
            answer = error(e.getMessage());
        }
        send(x, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores an input whose main expression parses; else offers its repairs when the choicer is on.
     */
    private static String add(String pod, String data, String confText) {
        Object in = new JSONTokener(data).nextValue();
        JSONObject conf = new JSONObject(confText);
        JSONArray rows = in instanceof JSONArray ? (JSONArray) in : new JSONArray().put(in);
        String[] fields = KrApiMath.mainFields(pod);
        String err = null;
        List<List<String>> repairs = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            for (String field : fields) {
                String text = rows.getJSONObject(i).optString(field);
                String e = KrApiMath.parseError(pod, text);
                if (e != null && err == null) err = e;
                repairs.add(e == null ? List.of(text) : KrApiMath.repairs(pod, text));
            }
        }
        String id = "in" + ids.incrementAndGet();
        if (err == null) {
            inputs.put(id, new Input(in, conf, new JSONArray()));
            return ok(new JSONObject().put("input_id", id));
        }
        if (!conf.optBoolean("choicer") || rows.length() > 1 || repairs.stream().anyMatch(List::isEmpty)) return error(err);
        JSONArray choices = new JSONArray();
        for (String first : repairs.get(0)) {
            for (String second : repairs.size() > 1 ? repairs.get(1) : List.of("")) {
                String pprint = first + (second.isEmpty() ? "" : "=" + second);
                String pretty = KrApiMath.prettyInput(pod, first) + (second.isEmpty() ? "" : " = " + KrApiMath.prettyInput(pod, second));
                if (!choices.toString().contains(JSONObject.quote(pretty))) choices.put(new JSONObject().put("pretty", pretty).put("pprint", pprint));
            }
        }
        inputs.put(id, new Input(in, conf, choices));
        return "{\"status\":\"choicer\",\"result\":" + new JSONObject().put("input_id", id) + "}";
    }

    /**
     * Starts computing a pod of an input on the worker; its session answers progress until then.
     */
    private static String create(String pod, Input in) {
        String sid = "s" + ids.incrementAndGet();
        sessions.put(sid, PROGRESS);
        worker.submit(() -> {
            ScheduledFuture<?> dog = timer.schedule(math::stop, TIMEOUT, TimeUnit.SECONDS);
            String answer;
            try {
                answer = ok(new JSONObject().put(pod, math.compute(pod, in.data(), in.conf())));
            } catch (Throwable e) {
                answer = error(e.getMessage() == null ? e.toString() : e.getMessage().split("\n")[0]);
            }
            dog.cancel(false);
            sessions.put(sid, math.stopped ? error("The computation took longer than " + TIMEOUT + " s.") : answer);
        });
        return ok(new JSONObject().put("session_id", sid));
    }

    private static Input input(String id) {
        Input in = inputs.get(id);
        if (in == null) throw new IllegalArgumentException("Unknown input_id: " + id);
        return in;
    }

    private static String ok(Object result) {
        return new JSONObject().put("status", "ok").put("result", result).toString();
    }

    private static String error(String message) {
        return new JSONObject().put("status", "error").put("error", message).toString();
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
