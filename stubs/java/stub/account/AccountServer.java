// Stand-in for the app's remote account (sign-in) service, which cannot be had here.
// A small HTTPS JSON service on 127.0.0.1 built on the JDK's com.sun.net.httpserver.HttpsServer:
//   POST /api/login {"username","password"} -> 200 {"token","profile"} | 400 | 403
//   GET  /api/profile (Authorization: Bearer <token>) -> 200 {"profile"} | 401
// Accounts come from a JSON file (stubs/accounts.json), read and written with org.json; tokens live in memory only.
package stub.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>(); // username -> account
    private final Map<String, String> tokens = new ConcurrentHashMap<>();   // token -> username

    private AccountServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the service on 127.0.0.1:port with the PKCS12 key store at keyStorePath. */
    public static AccountServer start(int port, String keyStorePath, String password, String accountsPath)
            throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-server");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);

        AccountServer s = new AccountServer(https, pool);
        String text = new String(Files.readAllBytes(Paths.get(accountsPath)), StandardCharsets.UTF_8);
        JSONArray list = new JSONArray(text);
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            s.accounts.put(a.getString("username"), a);
        }
        https.createContext("/", s::handle);
        https.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.equals("/api/login")) {
                if (!method.equals("POST")) { send(ex, 405, error("不支持的请求方法")); return; }
                login(ex);
            } else if (path.equals("/api/profile")) {
                if (!method.equals("GET")) { send(ex, 405, error("不支持的请求方法")); return; }
                String user = userOf(ex);
                if (user == null) { send(ex, 401, error("登录状态已过期")); return; }
                send(ex, 200, new JSONObject().put("profile", accounts.get(user).get("profile")));
            } else {
                send(ex, 404, error("接口不存在"));
            }
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, error("服务器内部错误"));
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException, JSONException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject parsed;
        try {
            parsed = new JSONObject(body);
        } catch (JSONException e) {
            send(ex, 400, error("请求格式错误"));
            return;
        }
        Object u = parsed.opt("username");
        Object p = parsed.opt("password");
        String username = u instanceof String ? (String) u : null;
        String password = p instanceof String ? (String) p : null;
        if (username == null || password == null || username.trim().isEmpty() || password.isEmpty()) {
            send(ex, 400, error("请输入账号和密码"));
            return;
        }
        JSONObject account = accounts.get(username.trim());
        if (account == null || !password.equals(account.opt("password"))) {
            send(ex, 403, error("账号或密码错误"));
            return;
        }
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b & 0xff));
        tokens.put(token.toString(), username.trim());
        send(ex, 200, new JSONObject().put("token", token.toString()).put("profile", account.get("profile")));
    }

    private static String tokenOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        String t = h.substring(7).trim();
        return t.isEmpty() ? null : t;
    }

    private String userOf(HttpExchange ex) {
        String t = tokenOf(ex);
        return t == null ? null : tokens.get(t);
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
