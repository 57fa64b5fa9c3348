package com.calrorex.sensor.controller.network;

import android.util.Log;

import com.calrorex.sensor.model.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the controllers' JSON requests to the server at NetworkConfig's base URL, one at a time on
 * a background thread, and hands the answer or the server's error to the caller on that thread.
 */
class RestClient {

    private static final String TAG = "RestClient";
    private static final String TOKEN_HEADER = "X-Session-Token";

    /**
     * One thread, so requests run strictly in the order sent. As a daemon it does not keep the JVM
     * alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    interface Answer {
        void onAnswer(JSONObject answer) throws JSONException;
    }

    interface Failure {
        void onFailure(int statusCode, String message);
    }

    /**
     * Path is relative to the base URL; token, if not null, goes in the session header. A failure
     * without an answer from the server (no connection) has status code 0.
     */
    static void send(String method, String path, String token, JSONObject body, Answer answer, Failure failure) {
        executor.execute(() -> {
            // Stays 0 when the failure comes before any response code, which tells no answer apart
            // from an HTTP error.
            int statusCode = 0;
            try {
                // Resolved like a link. With a base ending in api/ and path users, the request
                // goes to api/users. Without the trailing slash, the base's last segment is
                // replaced, and a path starting with / replaces the whole base path.
                HttpURLConnection connection = (HttpURLConnection) new URL(new URL(NetworkConfig.getBaseUrl()), path).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (token != null) {
                    connection.setRequestProperty(TOKEN_HEADER, token);
                }
                if (body != null) {
                    // Must be set before getOutputStream is called.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                statusCode = connection.getResponseCode();
                // Below 400 the body comes from the input stream, otherwise from the error stream,
                // which may be null and then reads as empty.
                String text = read(statusCode < 400 ? connection.getInputStream() : connection.getErrorStream());
                // An empty body becomes an empty object, so both callbacks always get JSON to
                // read.
                JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                if (statusCode < 400) {
                    answer.onAnswer(json);
                } else {
                    // The message is the server's error field, or the HTTP status text when that
                    // field is absent.
                    failure.onFailure(statusCode, json.optString("error", connection.getResponseMessage()));
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, method + " " + path + " failed", e);
                // Also reached when the body is not JSON or onAnswer throws JSONException. Then
                // statusCode holds the real code, not 0.
                failure.onFailure(statusCode, e.toString());
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** A JSON object from name, value, name, value...; null values are left out. */
    static JSONObject json(Object... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Needs an even count of arguments with String names. Otherwise this throws
            // ArrayIndexOutOfBoundsException or ClassCastException.
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // JSONObject rejects NaN and infinite numbers. The exception is made unchecked so
            // callers need no try.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    static JSONObject json(DeviceInfo info) {
        // Uses the same field names that DeviceInfoJson writes for storage.
        return info == null ? null : json("version", info.getVersion(), "manufacturer", info.getManufacturer(),
                "battery", info.getBattery(), "address", info.getAddress());
    }
}
