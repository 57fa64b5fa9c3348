package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the account and device server. It keeps accounts with their passwords and
 * sessions, sensors, tap buttons and the links between them in memory, and answers the JSON API
 * that the app's network controllers call:
 *
 * <pre>
 * POST   /users                          {email, password}  201 {userId, email}; 409 e-mail taken
 * POST   /sessions                       {email, password}  201 {token, userId, email}; 401 wrong
 * DELETE /sessions                       (token)            200; 404 unknown session
 * PUT    /users/{userId}/password        (token) {oldPassword, newPassword}  200; 403 wrong old
 * DELETE /users/{userId}                 (token)            200
 * PUT    /users/{userId}/sensors/{id}    (token)            200; 404 unknown sensor (same for taps)
 * DELETE /users/{userId}/sensors/{id}    (token)            200; 404 not linked (same for taps)
 * POST   /sensors, /taps                 the device's JSON  201 {id}
 * DELETE /sensors/{id}, /taps/{id}                         200; 404 unknown device
 * </pre>
 *
 * (token) is the session token in the X-Session-Token header; everything under /users/{userId}
 * answers 401 unless it names a session of that user. Errors carry {"error": text}.
 * Run it with {@code java stubs/java/stubserver/StubServer.java [port]} (port 8080 by default).
 */
public class StubServer {

    private static final String TOKEN_HEADER = "X-Session-Token";

    private final HttpServer server;
    /** Accounts by user id. */
    private final Map<String, Account> accounts = new HashMap<>();
    /** User ids by session token. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Devices as sent, by id, for each kind ("sensors", "taps"). */
    private final Map<String, Map<String, String>> devices = Map.of("sensors", new HashMap<>(), "taps", new HashMap<>());
    private int lastId;

    private static class Account {
        final String userId;
        final String email;
        String password;
        /** Linked device ids for each kind. */
        final Map<String, Set<String>> links = Map.of("sensors", new HashSet<>(), "taps", new HashSet<>());

        Account(String userId, String email, String password) {
            this.userId = userId;
            this.email = email;
            this.password = password;
        }
    }

    /** An error answer: its status and its text. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the loopback address; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StubServer stubServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + stubServer.getPort() + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String method = exchange.getRequestMethod();
        int status = method.equals("POST") ? 201 : 200;
        String answer;
        try {
            answer = answer(method, path, body, exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = json("error", refusal.getMessage());
        }

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, String[] path, String body, String token) {
        String kind = path[0];
        if (path.length == 1 && kind.equals("users") && method.equals("POST")) {
            String email = required(body, "email");
            String password = required(body, "password");
            for (Account account : accounts.values()) {
                if (account.email.equalsIgnoreCase(email)) {
                    throw new Refusal(409, "This e-mail is already registered");
                }
            }
            Account account = new Account(newId(), email, password);
            accounts.put(account.userId, account);
            return json("userId", account.userId, "email", email);
        }
        if (path.length == 1 && kind.equals("sessions") && method.equals("POST")) {
            String email = required(body, "email");
            String password = required(body, "password");
            for (Account account : accounts.values()) {
                if (account.email.equalsIgnoreCase(email) && account.password.equals(password)) {
                    String newToken = UUID.randomUUID().toString();
                    sessions.put(newToken, account.userId);
                    return json("token", newToken, "userId", account.userId, "email", account.email);
                }
            }
            throw new Refusal(401, "Wrong e-mail or password");
        }
        if (path.length == 1 && kind.equals("sessions") && method.equals("DELETE")) {
            if (token == null || sessions.remove(token) == null) {
                throw new Refusal(404, "Unknown session");
            }
            return "{}";
        }
        if (path.length == 1 && devices.containsKey(kind) && method.equals("POST")) {
            String id = newId();
            devices.get(kind).put(id, body);
            return json("id", id);
        }
        if (path.length == 2 && devices.containsKey(kind) && method.equals("DELETE")) {
            if (devices.get(kind).remove(path[1]) == null) {
                throw new Refusal(404, "Unknown device");
            }
            return "{}";
        }
        if (path.length >= 2 && kind.equals("users")) {
            // Sessions end with their account, so a session of this user means the account exists.
            if (token == null || !path[1].equals(sessions.get(token))) {
                throw new Refusal(401, "Unknown session");
            }
            Account account = accounts.get(path[1]);
            if (path.length == 2 && method.equals("DELETE")) {
                accounts.remove(account.userId);
                sessions.values().removeIf(account.userId::equals);
                return "{}";
            }
            if (path.length == 3 && path[2].equals("password") && method.equals("PUT")) {
                if (!account.password.equals(field(body, "oldPassword"))) {
                    throw new Refusal(403, "Wrong password");
                }
                account.password = required(body, "newPassword");
                return "{}";
            }
            if (path.length == 4 && devices.containsKey(path[2])) {
                Set<String> links = account.links.get(path[2]);
                if (method.equals("PUT")) {
                    if (!devices.get(path[2]).containsKey(path[3])) {
                        throw new Refusal(404, "Unknown device");
                    }
                    links.add(path[3]);
                    return "{}";
                }
                if (method.equals("DELETE")) {
                    if (!links.remove(path[3])) {
                        throw new Refusal(404, "Device not linked to this user");
                    }
                    return "{}";
                }
            }
        }
        throw new Refusal(404, "Not found");
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private static String required(String body, String name) {
        String value = field(body, name);
        if (value == null) {
            throw new Refusal(400, "Missing " + name);
        }
        return value;
    }

    /**
     * Reads a string member of a flat JSON object. A quote inside a JSON string is always escaped,
     * so "name": can only match a real member name.
     */
    private static String field(String body, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
        if (!matcher.find()) {
            return null;
        }
        String raw = matcher.group(1);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') {
                value.append(c);
                continue;
            }
            c = raw.charAt(++i);
            switch (c) {
                case 'b': value.append('\b'); break;
                case 'f': value.append('\f'); break;
                case 'n': value.append('\n'); break;
                case 'r': value.append('\r'); break;
                case 't': value.append('\t'); break;
                case 'u': value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; break;
                default: value.append(c);
            }
        }
        return value.toString();
    }

    /** A flat JSON object of string members, given as name, value, name, value... */
    private static String json(String... namesAndValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < namesAndValues.length; i++) {
            json.append(i == 0 ? "" : i % 2 == 0 ? "," : ":").append('"');
            for (char c : namesAndValues[i].toCharArray()) {
                json.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            json.append('"');
        }
        return json.append('}').toString();
    }
}
