package com.calrorex.sensor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.calrorex.sensor.controller.dao.UserDAO;
import com.calrorex.sensor.controller.network.NetworkConfig;
import com.calrorex.sensor.model.User;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The stand-in server as the tests use it: an account signed in on the phone, the server called
 * as another client would, and waiting for its answers, which reach the screens from the network
 * thread.
 */
public final class ServerAnswers {

    private ServerAnswers() {
    }

    /** Points the app at server, makes an account there and stores it signed in as the current user. */
    public static User signIn(StubServer server, Context context, String email, String password) throws Exception {
        // The trailing slash is needed because request paths are appended without a leading one.
        NetworkConfig.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
        // The values go in unescaped, so they must contain no quote or backslash.
        String credentials = "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}";
        // Creates the account, then opens a session with the same credentials.
        http(server, "POST", "users", null, credentials);
        JSONObject session = http(server, "POST", "sessions", null, credentials);
        User user = new User();
        user.setEmail(email);
        user.setUserId(session.getString("userId"));
        user.setToken(session.getString("token"));
        UserDAO.getInstance().setCurrentUser(context, user);
        return user;
    }

    /** The server's answer as JSON, with its HTTP status under "status". */
    public static JSONObject http(StubServer server, String method, String path, String token, String body) throws Exception {
        // Each call opens its own connection, and the token header is sent only when one is given.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("X-Session-Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // getInputStream throws for statuses of 400 and above, so their body is read from the
        // error stream.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The body must be a JSON object, and any "status" field the server sends is
            // overwritten.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("status", status);
        }
    }

    /**
     * Runs the main looper until the condition holds, for at most 30 s: the first request of a run
     * loads and instruments classes, slowly on a busy machine.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 600 steps of 50 ms give 30 s. Idling after each sleep runs the tasks posted to the main
        // looper from the network thread.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final check lets a condition that became true on the last step pass.
        assertTrue("condition not met within 30 s", condition.getAsBoolean());
    }
}
