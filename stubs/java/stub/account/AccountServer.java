// Stand-in for the app's remote account (sign-in) service, which cannot be had here.
// A small HTTPS JSON service on 127.0.0.1 built on the JDK's com.sun.net.httpserver.HttpsServer:
//   POST /api/login {"username","password"} -> 200 {"token","profile"} | 400 | 403
//   GET  /api/profile (Authorization: Bearer <token>) -> 200 {"profile"} | 401
//   POST /api/logout (Authorization: Bearer <token>) -> 200 {"ok":true}
// Accounts come from a JSON file (stubs/accounts.json); tokens live in memory only.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AccountServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>(); // username -> account
    private final Map<String, String> tokens = new ConcurrentHashMap<>();             // token -> username

    private AccountServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts the service on 127.0.0.1:port with the PKCS12 key store at keyStorePath. */
    @SuppressWarnings("unchecked")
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
        for (Object o : (List<Object>) Json.parse(text)) {
            Map<String, Object> a = (Map<String, Object>) o;
            s.accounts.put((String) a.get("username"), a);
        }
        https.createContext("/", s::handle);
        https.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Manual run: AccountServer [port] [keyStorePath] [password] [accountsPath]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18443;
        String ks = args.length > 1 ? args[1] : "target/stub-certs/server.p12";
        String pw = args.length > 2 ? args[2] : "changeit";
        String acc = args.length > 3 ? args[3] : "stubs/accounts.json";
        AccountServer s = start(port, ks, pw, acc);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("account server on https://127.0.0.1:" + port);
        Thread.currentThread().join();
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
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("profile", accounts.get(user).get("profile"));
                send(ex, 200, out);
            } else if (path.equals("/api/logout")) {
                if (!method.equals("POST")) { send(ex, 405, error("不支持的请求方法")); return; }
                String token = tokenOf(ex);
                if (token != null) tokens.remove(token);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("ok", Boolean.TRUE);
                send(ex, 200, out);
            } else {
                send(ex, 404, error("接口不存在"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, error("服务器内部错误"));
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object parsed;
        try {
            parsed = Json.parse(body);
        } catch (IllegalArgumentException e) {
            send(ex, 400, error("请求格式错误"));
            return;
        }
        String username = null, password = null;
        if (parsed instanceof Map) {
            Object u = ((Map<?, ?>) parsed).get("username");
            Object p = ((Map<?, ?>) parsed).get("password");
            if (u instanceof String) username = (String) u;
            if (p instanceof String) password = (String) p;
        }
        if (username == null || password == null || username.trim().isEmpty() || password.isEmpty()) {
            send(ex, 400, error("请输入账号和密码"));
            return;
        }
        Map<String, Object> account = accounts.get(username.trim());
        if (account == null || !password.equals(account.get("password"))) {
            send(ex, 403, error("账号或密码错误"));
            return;
        }
        byte[] raw = new byte[16];
        RANDOM.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte b : raw) token.append(String.format("%02x", b & 0xff));
        tokens.put(token.toString(), username.trim());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", token.toString());
        out.put("profile", account.get("profile"));
        send(ex, 200, out);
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

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", message);
        return m;
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Minimal JSON reader/writer: objects (LinkedHashMap), arrays (List), strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != j.s.length()) throw j.fail();
            return v;
        }

        private IllegalArgumentException fail() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private char peek() {
            ws();
            if (i >= s.length()) throw fail();
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw fail();
            i++;
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (peek() == '}') { i++; return m; }
                while (true) {
                    if (peek() != '"') throw fail();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    if (peek() == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (peek() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    if (peek() == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            try {
                if (num.matches("-?\\d+")) return Long.parseLong(num);
                return Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw fail();
            }
        }

        private String string() {
            i++; // opening quote
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw fail();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) throw fail();
                char e = s.charAt(i++);
                switch (e) {
                    case '"': case '\\': case '/': b.append(e); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw fail();
                        try {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw fail();
                        }
                        i += 4;
                        break;
                    default: throw fail();
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else {
                b.append(v); // Number or Boolean
            }
        }
    }
}
