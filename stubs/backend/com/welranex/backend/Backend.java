/*
 * Stand-in for the app's backend server: a small working HTTP server on localhost that speaks the app's JSON
 * envelope. Every call is a POST to /cy/httpitface/free/<id>/request.htm; the reply is
 * {"resultCode":1,"result":"true","msg":..,"data":..} or a refusal with another resultCode and a msg.
 * State lives in memory; each domain class (Accounts, ...) registers the calls it answers.
 */
package com.welranex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {

    public static final int TOKEN_UNKNOWN = 201;
    public static final int TOKEN_REPLACED = 202;

    /** One call of the app: the request's parameters in, the reply's data out (or a Refused). */
    public interface Call {
        Object answer(Request request) throws Refused, org.json.JSONException;
    }

    /** A page or file under /cy/: the request in, the body and its content type out. */
    public interface Page {
        Object[] serve(Request request) throws Refused, org.json.JSONException;
    }

    /** A refused call: its resultCode and msg. */
    public static class Refused extends Exception {
        public final int code;

        public Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }

        public Refused(String msg) {
            this(0, msg);
        }
    }

    public class Request {
        public final Map<String, String> params;

        Request(Map<String, String> params) {
            this.params = params;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public String need(String name) throws Refused {
            String value = get(name).trim();
            if (value.isEmpty()) {
                throw new Refused("缺少参数 " + name);
            }
            return value;
        }

        public int number(String name, int otherwise) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        /** The user whose token the request carries: 201 when unknown, 202 when a later login replaced it. */
        public User user() throws Refused {
            String token = get("token");
            User user = sessions.get(token);
            if (user == null) {
                throw new Refused(replaced.contains(token) ? TOKEN_REPLACED : TOKEN_UNKNOWN,
                        replaced.contains(token) ? "账号已在其他设备登录" : "登录已失效,请重新登录");
            }
            return user;
        }

        public Backend backend() {
            return Backend.this;
        }
    }

    private final HttpServer server;
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();

    private final List<Resettable> domains = new ArrayList<>();
    public final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, User> sessions = new ConcurrentHashMap<>();
    final java.util.Set<String> replaced = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Stored images and files by path under /cy/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** SMS codes by phone: the server only logs them. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private int nextNumber = 1000;

    public Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The domains: each registers its calls and pages, and forgets its records on reset. */
    public final Accounts accounts = new Accounts(this);
    public final Shop shop = new Shop(this);
    public final Social social = new Social(this);
    public final Money money = new Money(this);
    public final Profile profile = new Profile(this);
    public final Clubs clubs = new Clubs(this);

    /** Forgets every user, session, file and domain record. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        replaced.clear();
        files.clear();
        smsCodes.clear();
        for (Resettable domain : domains) {
            domain.reset();
        }
    }

    interface Resettable {
        void reset();
    }

    void register(Resettable domain) {
        domains.add(domain);
    }

    void call(String id, Call call) {
        calls.put(id, call);
    }

    /** A page or file at path (under /cy/, without a leading slash). */
    void page(String path, Page page) {
        pages.put(path, page);
    }

    synchronized String number() {
        return String.valueOf(++nextNumber);
    }

    public User userByPhoneOrCode(String key) {
        for (User user : users.values()) {
            if (key.equals(user.phone) || key.equals(user.userCode)) {
                return user;
            }
        }
        return null;
    }

    /** Starts a session for user; an earlier token of the same user now answers 202. */
    public String login(User user) {
        for (Map.Entry<String, User> session : sessions.entrySet()) {
            if (session.getValue() == user) {
                sessions.remove(session.getKey());
                replaced.add(session.getKey());
            }
        }
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return token;
    }

    /** Stores Base64 content under a new path and returns that path (relative to /cy/). */
    public String store(String folder, String fileName, String base64) throws Refused {
        byte[] bytes;
        try {
            bytes = java.util.Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Refused("文件内容有误");
        }
        String name = fileName.replaceAll("[^A-Za-z0-9._-]", "");
        String path = "upload/" + folder + "/" + number() + "_" + (name.isEmpty() ? "file" : name);
        files.put(path, bytes);
        return path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            Request request = new Request(params);
            String prefix = "/cy/httpitface/free/";
            if (path.startsWith(prefix) && path.endsWith("/request.htm")) {
                Call call = calls.get(path.substring(prefix.length(), path.length() - "/request.htm".length()));
                if (call == null) {
                    send(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject reply = new JSONObject();
                try {
                    Object data;
                    synchronized (this) {
                        data = call.answer(request);
                    }
                    reply.put("resultCode", 1).put("result", "true").put("msg", "成功");
                    if (data instanceof Reply) {
                        ((Reply) data).fill(reply);
                    } else {
                        reply.put("data", data == null ? "" : data);
                    }
                } catch (Refused refused) {
                    reply.put("resultCode", refused.code).put("result", "false").put("msg", refused.getMessage());
                }
                send(exchange, 200, "application/json;charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String file = path.startsWith("/cy/") ? path.substring(4) : path.substring(1);
            byte[] stored = files.get(file);
            if (stored != null) {
                send(exchange, 200, "application/octet-stream", stored);
                return;
            }
            Page page = pages.get(file);
            if (page == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object[] body;
            synchronized (this) {
                body = page.serve(request);
            }
            byte[] bytes = body[0] instanceof byte[] ? (byte[]) body[0] : body[0].toString().getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, (String) body[1], bytes);
        } catch (Refused refused) {
            send(exchange, 400, "text/plain;charset=UTF-8", refused.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A reply with keys beside data (e.g. the token of a login). */
    static class Reply {
        final Map<String, Object> fields = new java.util.LinkedHashMap<>();

        Reply put(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        void fill(JSONObject reply) throws org.json.JSONException {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                reply.put(field.getKey(), field.getValue());
            }
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the backend on a free port, or on the port given, until the process ends. */
    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend at " + backend.url());
    }
}
