package sdkserver;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's server, which is not rebuilt here: a JDK HTTP server on 127.0.0.1 that
 * verifies Google Play purchases against the billing stand-in's store and keeps reported events.
 * Tests and the example start it, point SdkConfig at {@link #url()} and read {@link #requests()}.
 */
public class SdkServerStub {

    private final HttpServer server;
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private SdkServerStub(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static SdkServerStub start() throws IOException {
        SdkServerStub stub = new SdkServerStub(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        stub.server.createContext("/v1/pay/verifyGooglePlay", exchange -> stub.answer(exchange, stub.verify(stub.read(exchange))));
        stub.server.createContext("/v1/event/report", exchange -> {
            stub.read(exchange);
            stub.answer(exchange, "{\"result\":true}");
        });
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The form fields of each request received, in order. */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Verified only when the store holds the purchase and its developerPayload is the posted orderNum. */
    private String verify(Map<String, String> form) {
        try {
            JSONObject purchaseData = new JSONObject(form.get("purchaseData"));
            if (BillingClient.held(purchaseData.getString("purchaseToken")) == null) {
                return "{\"result\":false,\"message\":\"purchase not found\"}";
            }
            if (!purchaseData.optString("developerPayload").equals(form.get("orderNum"))) {
                return "{\"result\":false,\"message\":\"order does not match\"}";
            }
            return "{\"result\":true,\"data\":{\"message\":\"AsyRequestSuccess\"}}";
        } catch (Exception e) {
            return "{\"result\":false,\"message\":\"bad purchaseData\"}";
        }
    }

    private Map<String, String> read(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(form);
        return form;
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
