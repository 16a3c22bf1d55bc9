/*
 * Stand-in for the ad SDK's ad server (ApiManager.BASE_URL), an ad service that can't be had here:
 * a plain HTTP server on 127.0.0.1 with a free port, started in-process by the start and the tests.
 * It trusts one app key and secret and answers only requests signed the way
 * ApiManager.CommonInterceptor signs (else HTTP 403). reward_video/list and reward_video/ecpm/list
 * answer from campaigns.json and ecpm.json in its folder, read at each call (with the server time
 * added, "{base}" replaced by its own address); the report calls answer code 0; every signed call
 * is recorded with its fields; media/ is served as files.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AdServer {
    private static final List<String> REPORTS = Arrays.asList("reward_video/report/impression", "app_store/jump",
            "reward_video/collect", "reward_video/report/bid", "log", "reward_video/dislike");

    /** One signed call that the server took: its path under /api/ and its fields, sign left out. */
    public static final class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return path + " " + fields;
        }
    }

    private final File dir;
    private final String appKey;
    private final String appSecret;
    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

    public AdServer(File dir, String appKey, String appSecret) throws IOException {
        this.dir = dir;
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ad-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/api/", this::api);
        server.createContext("/media/", this::media);
        server.start();
    }

    /** http://127.0.0.1:PORT, the address the data files' "{base}" stands for. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for ApiManager.BASE_URL. */
    public String baseUrl() {
        return address() + "/api/";
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
        String raw = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        List<String[]> params = parse(raw);
        String sign = null;
        Map<String, String> fields = new LinkedHashMap<>();
        for (String[] param : params) {
            if ("sign".equals(param[0])) {
                sign = param[1];
            } else if (!fields.containsKey(param[0]) || post) {
                fields.put(param[0], param[1]);
            }
        }
        String expected;
        try {
            expected = sign(params, post);
        } catch (IllegalArgumentException e) {
            expected = null;
        }
        if (sign == null || !sign.equals(expected) || !appKey.equals(fields.get("AccessKey"))) {
            send(exchange, 403, "text/plain", "bad sign".getBytes(StandardCharsets.UTF_8));
            return;
        }
        requests.add(new Request(path, fields));
        String answer;
        if ("reward_video/list".equals(path)) {
            answer = withTime(read("campaigns.json"));
        } else if ("reward_video/ecpm/list".equals(path)) {
            answer = withTime(read("ecpm.json"));
        } else if (REPORTS.contains(path)) {
            answer = withTime("{\"code\":0,\"data\":\"ok\"}");
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(new File(dir, "media"), name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "text/html";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /**
     * The sign as CommonInterceptor makes it: the fields and AccessSecret sorted by name, joined as
     * name=value with '&' (a field without a value leaves out its own pair and '&'), URL-encoded
     * once, MD5, upper case. A GET takes each name once with its first value; a POST takes every
     * name with the last value given for it.
     */
    String sign(List<String[]> params, boolean post) throws IOException {
        List<String> keys = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        for (String[] param : params) {
            if ("sign".equals(param[0])) {
                continue;
            }
            if (post || !keys.contains(param[0])) {
                keys.add(param[0]);
            }
            if (post || !values.containsKey(param[0])) {
                values.put(param[0], param[1]);
            }
        }
        keys.add("AccessSecret");
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            if ("AccessSecret".equals(key)) {
                builder.append(key).append('=').append(appSecret);
            } else {
                String value = values.get(key);
                if (value == null) {
                    continue;
                }
                builder.append(key).append('=').append(value);
            }
            if (i != keys.size() - 1) {
                builder.append('&');
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(URLEncoder.encode(builder.toString(), "UTF-8").getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** name and decoded value of each pair; the value is null for a name without '='. */
    private static List<String[]> parse(String raw) {
        List<String[]> params = new ArrayList<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.add(new String[]{name, value});
        }
        return params;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)
                .replace("{base}", address());
    }

    private static String withTime(String json) {
        int brace = json.indexOf('{');
        return "{\"time\":" + System.currentTimeMillis() / 1000 + "," + json.substring(brace + 1);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
