// Stand-in for the signal service's server, which can't be had here. It keeps accounts, sessions
// and events in memory and answers the app's calls with JSON objects. Billing answers unpaid: a
// new account's plan is not active, and only code outside it (tests) may set "expires". The
// licence check refuses every key. Start: java server.SignalServer PORT
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SignalServer {
    public static final class Account {
        final String email, password;
        /** Seconds; the plan is active until then. */
        public volatile long expires;
        public volatile String device;

        Account(String email, String password) { this.email = email; this.password = password; }
    }

    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) { super(message); this.code = code; }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Account> sessions = new ConcurrentHashMap<>();
    /** Items {"id", "kind", "message", "generated"}. */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    public final HttpServer http;

    public SignalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        System.out.println("Listening at " + new SignalServer(Integer.parseInt(args[0])).url());
    }

    void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            reply = answer(route, body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(),
                    String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
        } catch (Refusal refusal) {
            code = refusal.code;
            reply = new JsonObject();
            reply.addProperty("error", refusal.getMessage());
        } catch (RuntimeException malformed) {
            code = 400;
            reply = new JsonObject();
            reply.addProperty("error", "Malformed request");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    JsonObject answer(String route, JsonObject in, String token) {
        JsonObject out = new JsonObject();
        if (route.equals("POST /register") || route.equals("POST /login")) {
            String email = in.get("email").getAsString().trim().toLowerCase(), password = in.get("password").getAsString();
            Account account = accounts.get(email);
            if (route.equals("POST /register")) {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "Enter a valid email address");
                if (password.length() < 10) throw new Refusal(400, "Password must have at least 10 characters");
                if (account != null) throw new Refusal(409, "This email already has an account");
                accounts.put(email, account = new Account(email, password));
            } else if (account == null || !account.password.equals(password)) {
                throw new Refusal(401, "Wrong email or password");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, account);
            out.addProperty("token", session);
            return out;
        }
        Account account = sessions.get(token);
        if (account == null) throw new Refusal(401, "Your session has ended, please log in again");
        boolean active = account.expires > System.currentTimeMillis() / 1000;
        if (route.equals("GET /me")) {
            out.addProperty("email", account.email);
            out.addProperty("active", active);
            out.addProperty("expires", account.expires);
        } else if (route.equals("POST /device")) {
            account.device = in.get("token").getAsString();
        } else if (route.equals("POST /logout")) {
            sessions.remove(token);
        } else if (route.equals("POST /activate")) {
            throw new Refusal(403, "This license key is not valid");
        } else if (route.equals("GET /signals") || route.startsWith("GET /event/")) {
            if (!active) throw new Refusal(403, "Your plan is not active");
            if (route.equals("GET /signals")) {
                JsonArray list = new JsonArray();
                events.forEach(list::add);
                out.add("events", list);
                return out;
            }
            String id = route.substring("GET /event/".length());
            return events.stream().filter(event -> event.get("id").getAsString().equals(id)).findFirst()
                    .orElseThrow(() -> new Refusal(404, "No such event"));
        } else {
            throw new Refusal(404, "Not found");
        }
        return out;
    }
}
