/*
 * Serves two form-posting paths on a loopback port the OS picks, which url() reports: verify
 * answers true only when BillingClient.held finds the purchaseToken and developerPayload equals
 * orderNum, any parse failure giving false; the event path always answers true. read records every
 * form, and requests() returns a copy.
 */
package sdkserver;

import com.android.billingclient.api.BillingClient;
import com.torrora.android.sdk.http.ResponseParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's server, which is not rebuilt here: a JDK HTTP server on 127.0.0.1 that
 * verifies Google Play purchases against the billing stand-in's store and keeps reported events.
 */
public class SdkServerStub {

    private final HttpServer server;
    private final List<Map<String, String>> requests = new ArrayList<>();

    private SdkServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(ResponseParser.VERIFY_GOOGLE_PLAY, exchange -> answer(exchange, verify(read(exchange))));
        server.createContext(ResponseParser.REPORT_EVENT, exchange -> {
            read(exchange);
            answer(exchange, "{\"result\":true}");
        });
        server.start();
    }

    /** Starts a server on a free port. */
    public static SdkServerStub start() throws IOException {
        return new SdkServerStub();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The form fields of each request received, in order. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    /** Verified only when the store holds the purchase and its developerPayload is the posted orderNum. */
    private static String verify(Map<String, String> form) {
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

    private synchronized Map<String, String> read(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        requests.add(form);
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
