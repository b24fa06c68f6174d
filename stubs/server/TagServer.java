// Stand-in for the app's server (not available here): a loopback HTTP server with its state in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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

import org.json.JSONArray;
import org.json.JSONObject;

import security.CryptoUtils;

import util.CommonUtils;

public final class TagServer {

    private interface Handler {
        String answer(Map<String, String> form) throws Exception;
    }

    private final HttpServer http;
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private final Map<String, String> levels = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> reports = new ConcurrentHashMap<>();

    public TagServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        handle("/D/Gd", this::locations);
        handle("/D/Eq", form -> {
            levels.put(form.get("sn"), form.get("eq"));
            return answer("0000", "OK");
        });
        handle("/D/Unbind", this::unbind);
        http.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void bind(String sn, String phone) {
        owners.put(sn, phone);
    }

    public boolean isBound(String sn) {
        return owners.containsKey(sn);
    }

    public String battery(String sn) {
        return levels.get(sn);
    }

    public void addLocation(String sn, long timestamp, double latitude, double longitude) throws Exception {
        JSONObject report = new JSONObject().put("timestamp", timestamp).put("latitude", latitude).put("longitude", longitude);
        reports.computeIfAbsent(sn, key -> new ArrayList<>()).add(report);
    }

    /** The sid is the key's prefix, a dash and the encrypted request; the answer is encrypted with that key. */
    private String locations(Map<String, String> form) throws Exception {
        String sid = form.get("sid");
        int dash = sid.indexOf('-');
        byte[] key = CommonUtils.deriveKey(sid.substring(0, dash));
        JSONObject request = new JSONObject(CryptoUtils.decrypt(key, sid.substring(dash + 1)));
        JSONArray data = new JSONArray(reports.getOrDefault(request.getString("sn"), List.of()));
        return CryptoUtils.encrypt(key, new JSONObject().put("data", data).toString());
    }

    private String unbind(Map<String, String> form) throws Exception {
        String owner = owners.get(form.get("sn"));
        if (owner == null) {
            return answer("1022", "The tag is bound to no account");
        }
        if (!owner.equals(form.get("phone"))) {
            return answer("1021", "The tag is bound to another account");
        }
        owners.remove(form.get("sn"));
        return answer("0000", "Unbound");
    }

    private static String answer(String code, String message) throws Exception {
        return new JSONObject().put("code", code).put("msg_en", message).toString();
    }

    private void handle(String path, Handler handler) {
        http.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                body = handler.answer(form(exchange));
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
