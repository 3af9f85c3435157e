/*
 * Sends form-encoded POST requests to the server whose base URL comes from GameSdk's SdkConfig,
 * and turns each 200 reply body into a JSONObject. verifyGooglePlay is post on a fixed path, and
 * DataEventReporter calls post with REPORT_EVENT. GameSdk.init must have run first, or reading the
 * server URL fails with a NullPointerException on the null config.
 */
package com.torrora.android.sdk.http;

import com.torrora.android.sdk.GameSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Posts requests to the SDK server, at the URL of GameSdk's SdkConfig, and parses its replies. */
public class ResponseParser {

    public static final String VERIFY_GOOGLE_PLAY = "/v1/pay/verifyGooglePlay";
    public static final String REPORT_EVENT = "/v1/event/report";

    /** Asks the server to verify a Google Play purchase. */
    public static JSONObject verifyGooglePlay(Map<String, Object> params) throws IOException, JSONException {
        return post(VERIFY_GOOGLE_PLAY, params);
    }

    /** Posts the params form-encoded and returns the reply as JSON; throws when the request fails. */
    public static JSONObject post(String path, Map<String, Object> params) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Null values are dropped rather than sent as the text "null", so optional fields are
            // absent from the form.
            if (entry.getValue() == null) {
                continue;
            }
            // An ampersand goes before every pair but the first, in the map's iteration order; for
            // example {a=1, b=x y} gives a=1&b=x+y, since URLEncoder turns a space into a plus.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        URL url = new URL(GameSdk.getInstance().getSdkConfig().getServerUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Both timeouts are in milliseconds, so connecting and each read give up after 10
            // seconds with an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as failure, and the
            // body is never read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // A body that is not a JSON object raises JSONException.
                return new JSONObject(body.toString("UTF-8"));
            }
        } finally {
            // This runs on success and on every throw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
