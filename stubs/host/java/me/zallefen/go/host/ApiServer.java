// Stand-in for the app's API server (R.string.vpn_host_url): user/create/, conf/get/ and feedback/ under /v1/ and /v2/, bodies encoded as the app encodes them.
package me.zallefen.go.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import me.zallefen.go.common.BaseCoreJni;
import me.zallefen.go.server.ApiClient;
import me.zallefen.go.server.ServerManager;
import me.zallefen.go.util.XorCipher;

/** A JDK HttpServer on a free loopback port; runs inside the Robolectric sandbox, so it uses the app's own coders. */
public class ApiServer implements HttpHandler {
    /** uid to token of the users created (tests may add saved ones). */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    /** The decoded feedback requests (content, email, log). */
    public final List<JSONObject> feedback = new CopyOnWriteArrayList<>();
    public final AtomicInteger createCalls = new AtomicInteger();
    /** When set, user/create/ answers a nonzero error. */
    public volatile boolean failCreate;

    private final HttpServer server;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Points the running app's API client (server.ServerManager's ApiClient) at baseUrl. */
    public static void pointApp(String baseUrl) throws ReflectiveOperationException {
        Field client = ServerManager.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        Field url = ApiClient.class.getDeclaredField("baseUrl");
        url.setAccessible(true);
        url.set(client.get(ServerManager.peekInstance()), baseUrl);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean v1 = path.startsWith("/v1/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject request = new JSONObject(v1 ? XorCipher.xorDecode(body)
                    : BaseCoreJni.gdd2j(1, body, auth.split(":")[0].getBytes()));
            JSONObject reply = new JSONObject().put("error", 0);
            if (path.endsWith("/user/create/")) {
                createCalls.incrementAndGet();
                if (failCreate) {
                    reply.put("error", 1);
                } else {
                    String uid = "u" + (users.size() + 1), token = UUID.randomUUID().toString();
                    users.put(uid, token);
                    reply.put("uid", uid).put("token", token);
                }
            } else if (path.endsWith("/conf/get/")) {
                if (request.optString("token").equals(users.get(request.optString("uid")))) {
                    reply = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/servers.json")), "UTF-8"));
                } else {
                    reply.put("error", 2);
                }
            } else if (path.endsWith("/feedback/")) {
                feedback.add(request);
            } else {
                reply.put("error", 404);
            }
            send(exchange, v1, reply.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, boolean v1, String json) throws IOException {
        byte[] out;
        if (v1) {
            out = XorCipher.xorEncode(json);
        } else {
            // a fresh Authorization value keys the reply; the app decodes with gdd2(1, body, that value)
            String auth = "" + System.nanoTime();
            out = BaseCoreJni.ged2(1, json.getBytes(), auth.getBytes());
            exchange.getResponseHeaders().set("Authorization", auth);
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
