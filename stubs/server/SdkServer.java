// Stand-in for the SDK's own server, which can't be had here: a small in-memory server on the
// JDK's com.sun.net.httpserver that does the work the SDK asks of it. It keeps accounts, role
// reports and orders, answers init with its own settings and serves a plain page at each page
// address, and takes the crash reporter's rows and files. As a billing stand-in every order
// answers unpaid; only a test's own call to setOrdersPaid changes that.
// Tests and the example start it in-process with SdkServer.start(port); alone:
// java stubs/server/SdkServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkServer implements HttpHandler {

    public static class Account {
        public String pass;
        public String phone = "";
        public String qq = "";
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final List<Map<String, String>> roles = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> orders = new CopyOnWriteArrayList<>();
    public final List<String> reportRows = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    // What init answers: the page addresses, the service QQ and phone, the red-point flags.
    public final Map<String, Object> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean ordersPaid = false;
    private final HttpServer http;

    private SdkServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        String base = "http://" + loopback.getHostAddress() + ":" + port + "/page/";
        settings.put("giftUrl", base + "gift");
        settings.put("activityUrl", base + "activity");
        settings.put("bbsUrl", base + "bbs");
        settings.put("tjUrl", base + "tj");
        settings.put("mesUrl", base + "message");
        settings.put("kfQQ", "800012345");
        settings.put("kfTel", "400-000-0000");
        settings.put("isred", 1);
        settings.put("isred_ac", 1);
        settings.put("isred_peck", 1);
        settings.put("isred_kf", 0);
        settings.put("isred_mes", 1);
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static SdkServer start(int port) throws IOException {
        return new SdkServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    // For a test's own call only: orders taken from now on answer paid (or unpaid again).
    public void setOrdersPaid(boolean paid) {
        ordersPaid = paid;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("/page/")) {
            type = "text/html; charset=utf-8";
            answer = "<html><body><h1>" + path.substring(6) + "</h1></body></html>";
        } else if (path.equals("/report")) {
            for (String row : new String(body, StandardCharsets.UTF_8).split("\n")) {
                if (!row.isEmpty()) {
                    reportRows.add(row);
                }
            }
            answer = json("code", 0);
        } else if (path.startsWith("/upload/")) {
            files.put(path.substring(8), body);
            answer = json("code", 0);
        } else {
            answer = form(path.substring(1), parse(new String(body, StandardCharsets.UTF_8)));
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String form(String call, Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("name", ""));
        switch (call) {
            case "init":
                synchronized (settings) {
                    Map<String, Object> answer = new LinkedHashMap<>(settings);
                    answer.put("code", 0);
                    return json(answer);
                }
            case "register":
                if (account != null) {
                    return json("code", 1, "msg", "用户名已存在");
                }
                account = new Account();
                account.pass = p.get("pass");
                accounts.put(p.get("name"), account);
                return json("code", 0, "msg", "注册成功");
            case "login":
                if (account == null || !account.pass.equals(p.get("pass"))) {
                    return json("code", 1, "msg", "帐号或密码错误");
                }
                return json("code", 0, "msg", "登录成功");
            case "changepass":
                if (account == null || !account.pass.equals(p.get("oldpass"))) {
                    return json("code", 1, "msg", "原密码错误");
                }
                account.pass = p.get("newpass");
                return json("code", 0, "msg", "密码修改成功");
            case "bindphone":
            case "bindqq":
                if (account == null) {
                    return json("code", 1, "msg", "帐号不存在");
                }
                if (call.equals("bindphone")) {
                    account.phone = p.get("phone");
                } else {
                    account.qq = p.get("qq");
                }
                return json("code", 0, "msg", "绑定成功");
            case "role":
                if (!accounts.containsKey(p.getOrDefault("uid", ""))) {
                    return json("code", 1, "msg", "帐号不存在");
                }
                roles.add(p);
                return json("code", 0, "msg", "上报成功");
            case "order":
                if (account == null) {
                    return json("code", 1, "msg", "帐号不存在");
                }
                p.put("orderId", UUID.randomUUID().toString());
                p.put("paid", String.valueOf(ordersPaid));
                orders.add(p);
                return json("code", 0, "orderId", p.get("orderId"), "paid", ordersPaid);
            default:
                return null;
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json(map);
    }

    private static String json(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            Object v = e.getValue();
            sb.append(quote(e.getKey())).append(':').append(v instanceof Number || v instanceof Boolean ? v : quote(String.valueOf(v)));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        start(port);
        System.out.println("SDK server stand-in on port " + port);
    }
}
