/*
 * Shares one lock, the server object, between publish and the sub handler: a sub request waits on
 * it until its channel holds an entry at index seq or waitMillis passes, and publish wakes every
 * waiter. Each token issued by sign maps to one cname; sub answers 404 for an unknown channel and
 * 401 for a token of another channel.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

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
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the push servers (the sign and version server over HTTPS, the comet server and
 * its REST publisher over HTTP), on 127.0.0.1. Channels hold their messages by seq; the comet
 * endpoint long-polls for them. HTTPS requests without the server's cookie get 444 with a
 * Set-Cookie, as behind a sticky load balancer.
 */
public class PushServer {
    private final HttpsServer https;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long waitMillis;
    private final String cookie = "SERVERID=" + UUID.randomUUID().toString().substring(0, 8);
    private final Map<String, List<String>> channels = new HashMap<String, List<String>>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public String versionNumber = "1.0.0";
    public boolean forceUpdate = false;
    public String packageUrl = "http://127.0.0.1/packages/tangphone.apk";

    public PushServer(int httpsPort, int httpPort, long waitMillis) throws Exception {
        this.waitMillis = waitMillis;
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/message/message/signMessage", this::sign);
        https.createContext("/account/mobile/getVersion/2/", this::version);
        https.setExecutor(executor);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/sub", this::sub);
        http.createContext("/pub", this::pub);
        http.createContext("/rest/message/message/createMessage", this::createMessage);
        http.setExecutor(executor);
    }

    public PushServer start() {
        https.start();
        http.start();
        return this;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    public String signHost() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** Puts a message on the channel and returns its seq. */
    public synchronized int publish(String cname, String content) {
        List<String> messages = channel(cname);
        messages.add(content);
        notifyAll();
        return messages.size() - 1;
    }

    public synchronized List<String> messages(String cname) {
        return new ArrayList<String>(channel(cname));
    }

    /** Forgets every token it issued, so that each client must sign again. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    private List<String> channel(String cname) {
        List<String> messages = channels.get(cname);
        if (messages == null) {
            messages = new ArrayList<String>();
            channels.put(cname, messages);
        }
        return messages;
    }

    private boolean hasCookie(HttpExchange exchange) throws IOException {
        String sent = exchange.getRequestHeaders().getFirst("Cookie");
        if (sent != null && sent.contains(cookie)) {
            return true;
        }
        exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Path=/");
        reply(exchange, 444, "");
        return false;
    }

    private void sign(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!hasCookie(exchange)) {
            return;
        }
        String cname = query.get("cname");
        JsonObject msg = new JsonObject();
        synchronized (this) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, cname);
            msg.addProperty("type", "sign");
            msg.addProperty("cname", cname);
            // seq is the channel's current size, so a client that has just signed gets only
            // messages published after it signed.
            msg.addProperty("seq", String.valueOf(channel(cname).size()));
            msg.addProperty("token", token);
            msg.addProperty("sub_url", "127.0.0.1:" + httpPort() + "/sub");
        }
        JsonArray body = new JsonArray();
        body.add(msg);
        reply(exchange, 200, body.toString());
    }

    private void version(HttpExchange exchange) throws IOException {
        query(exchange);
        if (!hasCookie(exchange)) {
            return;
        }
        JsonObject status = new JsonObject();
        status.addProperty("force_need_update", forceUpdate);
        status.addProperty("version_number", versionNumber);
        status.addProperty("downloadpackageurl", packageUrl);
        JsonObject body = new JsonObject();
        body.addProperty("result", "success");
        body.add("status", status);
        reply(exchange, 200, body.toString());
    }

    private void sub(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String cname = query.get("cname");
        JsonArray body = new JsonArray();
        synchronized (this) {
            if (!channels.containsKey(cname)) {
                body.add(typed("404", cname));
            } else if (!cname.equals(tokens.get(query.get("token")))) {
                body.add(typed("401", cname));
            } else {
                // A negative seq counts as 0; with seq 2 and three messages the reply holds only
                // the one at index 2, and with nothing newer a noop echoes seq.
                int seq = Math.max(0, Integer.parseInt(query.get("seq")));
                long end = System.currentTimeMillis() + waitMillis;
                long left;
                while (channel(cname).size() <= seq && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                List<String> messages = channel(cname);
                for (int i = seq; i < messages.size(); i++) {
                    JsonObject msg = typed("data", cname);
                    msg.addProperty("seq", String.valueOf(i));
                    msg.addProperty("content", messages.get(i));
                    body.add(msg);
                }
                if (body.size() == 0) {
                    JsonObject noop = typed("noop", cname);
                    noop.addProperty("seq", String.valueOf(seq));
                    body.add(noop);
                }
            }
        }
        reply(exchange, 200, body.toString());
    }

    private void pub(HttpExchange exchange) throws IOException {
        String cname = query(exchange).get("cname");
        String content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        reply(exchange, 200, "{\"seq\":" + publish(cname, content) + "}");
    }

    private void createMessage(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject content = new JsonObject();
        content.addProperty("msgid", query.get("msgType"));
        content.addProperty("title", query.get("fromUser"));
        content.addProperty("text", query.get("description"));
        reply(exchange, 200, "{\"seq\":" + publish(query.get("toUser"), content.toString()) + "}");
    }

    private static JsonObject typed(String type, String cname) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.addProperty("cname", cname);
        return msg;
    }

    private Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + raw);
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // Pairs without '=' or with an empty name are dropped; a repeated name keeps
                    // its last value.
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Length -1 tells the JDK server that no body follows, as for the empty 444 reply.
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
