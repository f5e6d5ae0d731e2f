// Stand-in for the vendor's web API that app.account.api.AccountApi calls (market, products, login,
// create account, register product): an HTTP server on 127.0.0.1 that keeps the accounts and
// product registrations it is sent and serves markets and products from api-data.json beside it.
package com.vallalor.tti.run;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every reply is HTTP 200 with a JSON body whose "status" tells the outcome, as the app reads it:
 * "200 OK", "201 Created", "401 Unauthorized", "404 Not Found", or "422 Unprocessable Entity" with
 * an "errors" object of field to messages.
 */
public class ApiServer implements AutoCloseable {

    private final HttpServer server;
    private final JSONObject markets;
    private final JSONArray products;
    /** Accounts by e-mail, each the fields it was created with plus user_id, token and registrations. */
    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private int nextId = 1;

    public ApiServer() throws Exception {
        File file = new File("../stubs/run/com/vallalor/tti/run/api-data.json");
        if (!file.exists()) file = new File("stubs/run/com/vallalor/tti/run/api-data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        markets = data.getJSONObject("markets");
        products = data.getJSONArray("products");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The base address to store as the app's "apiBaseUrl" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Creates an account as the create-account call would, for a market code of the data file. */
    public synchronized void account(String email, String password, String marketCode) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("email", email);
        q.put("email_confirmation", email);
        q.put("password", password);
        q.put("password_confirmation", password);
        q.put("first_name", "Ann");
        q.put("last_name", "Lee");
        q.put("country", marketCode);
        q.put("language", "EN");
        q.put("market_id", markets.getJSONObject(marketCode).getString("_id"));
        createAccount(q);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                if (path.startsWith("/api/market/") && path.endsWith(".json")) {
                    reply = market(path.substring(12, path.length() - 5));
                } else if (path.startsWith("/api/products/")) {
                    reply = products(path.substring(14).split("/", -1));
                } else if (path.equals("/api/login")) {
                    reply = login(query);
                } else if (path.equals("/api/create-account.json")) {
                    reply = createAccount(query);
                } else if (path.equals("/api/register-product.json")) {
                    reply = registerProduct(query);
                } else {
                    reply = status("404 Not Found");
                }
            }
        } catch (Exception e) {
            reply = status("500 Internal Server Error");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (Exception ignored) {
        }
    }

    private JSONObject market(String code) throws Exception {
        JSONObject market = markets.optJSONObject(code);
        return market == null ? status("404 Not Found") : new JSONObject(market.toString()).put("status", "200 OK");
    }

    /** Products of one language for one region; an empty region is the one outside Europe. */
    private JSONObject products(String[] languageAndRegion) throws Exception {
        String region = languageAndRegion.length > 1 ? languageAndRegion[1] : "";
        JSONArray result = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("language").equals(languageAndRegion[0]) && product.getString("country").equals(region)) {
                result.put(product);
            }
        }
        return status("200 OK").put("result", result);
    }

    private JSONObject login(Map<String, String> q) throws Exception {
        JSONObject account = accounts.get(q.get("email"));
        if (account == null || !account.getString("password").equals(q.get("password"))
                || !account.getString("market_id").equals(q.get("market_id"))) {
            return status("401 Unauthorized");
        }
        // Each login hands out a new token; the one before it is no longer accepted.
        account.put("token", UUID.randomUUID().toString());
        return status("200 OK").put("user_id", account.getString("user_id")).put("token", account.getString("token"))
                .put("customer", new JSONObject().put("email", account.getString("email"))
                        .put("first_name", account.optString("first_name")).put("last_name", account.optString("last_name")))
                .put("product_registrations", account.getJSONArray("registrations"));
    }

    private JSONObject createAccount(Map<String, String> q) throws Exception {
        JSONObject errors = new JSONObject();
        for (String field : new String[]{"email", "password", "first_name", "last_name", "country", "language"}) {
            if (q.getOrDefault(field, "").trim().isEmpty()) errors.put(field, new JSONArray().put("can't be blank"));
        }
        String email = q.getOrDefault("email", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", new JSONArray().put("is invalid"));
        if (accounts.containsKey(email)) errors.put("email", new JSONArray().put("has already been taken"));
        if (!email.equals(q.get("email_confirmation"))) errors.put("email_confirmation", new JSONArray().put("doesn't match Email"));
        if (!q.getOrDefault("password", "").equals(q.get("password_confirmation"))) {
            errors.put("password_confirmation", new JSONArray().put("doesn't match Password"));
        }
        if (marketById(q.get("market_id")) == null) errors.put("market_id", new JSONArray().put("is invalid"));
        if (errors.length() > 0) return status("422 Unprocessable Entity").put("errors", errors);

        JSONObject account = new JSONObject(q);
        account.put("user_id", "u" + nextId++).put("registrations", new JSONArray());
        accounts.put(email, account);
        return status("201 Created").put("user_id", account.getString("user_id"));
    }

    private JSONObject registerProduct(Map<String, String> q) throws Exception {
        JSONObject account = null;
        for (JSONObject a : accounts.values()) {
            if (a.getString("user_id").equals(q.get("user_id"))) account = a;
        }
        if (account == null || !account.optString("token").equals(q.get("token"))) return status("401 Unauthorized");
        JSONObject registration = new JSONObject().put("_id", "r" + nextId++).put("user_id", account.getString("user_id"))
                .put("product_id", q.get("product_id")).put("serial_number", q.get("serial_number"))
                .put("purchased_at", q.get("purchased_at")).put("tool_use", q.get("tool_use"))
                .put("country", marketById(account.getString("market_id")).optString("country"));
        account.getJSONArray("registrations").put(registration);
        return status("201 Created").put("product_registration", registration);
    }

    private JSONObject marketById(String id) throws Exception {
        for (java.util.Iterator<String> codes = markets.keys(); codes.hasNext(); ) {
            JSONObject market = markets.getJSONObject(codes.next());
            if (market.getString("_id").equals(id)) return market;
        }
        return null;
    }

    private static JSONObject status(String status) {
        try {
            return new JSONObject().put("status", status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
