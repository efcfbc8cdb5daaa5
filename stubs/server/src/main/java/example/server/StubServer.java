// A stand-in replacement for the app's server (https://server.example) and policy host
// (https://www.company.example), used by tests and the README's start command.
// This file is the HTTPS front: TLS from a JKS key store, the RSA/AES session handshake that
// network/ApiCryptoSessionManager performs, AES envelopes for business calls (answered by
// Accounts), the privacy policy page and generated avatar images.
package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StubServer {
    /** Body field and header names announced by /api/rsa/get (the client's defaults). */
    private static final String SESSION_FIELD = "session_id", IV_FIELD = "iv", DATA_FIELD = "data";
    private static final String SESSION_HEADER = "x-aes-session-id", IV_HEADER = "x-aes-iv";
    private static final long MAX_SESSION_SECONDS = 86_400L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /*
     * State lives for the JVM, like the app's process-wide crypto session: the client never
     * re-handshakes on an HTTP error.
     */
    private static final Accounts ACCOUNTS = new Accounts();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static KeyPair rsa;
    private static StubServer running;

    private record Session(byte[] key, long expiresAtMillis) {}

    private StubServer() {
    }

    /** Starts once per JVM; later calls return the running instance. */
    public static synchronized StubServer start() {
        if (running != null) return running;
        try {
            if (rsa == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                rsa = generator.generateKeyPair();
            }
            int port = Integer.getInteger("stub.server.port", 443);
            // Bound where the hosts file given to the JVM points server.example (a loopback address).
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("server.example"), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            ExecutorService pool = Executors.newFixedThreadPool(4, task -> {
                Thread thread = new Thread(task, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(pool);
            server.createContext("/", StubServer::handle);
            server.start();
            running = new StubServer();
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start stub server", e);
        }
    }

    /** The server's TLS context, from its keystore; tests that stand up another server on its name use it too. */
    public static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.server.keystore");
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("System property stub.server.keystore (JKS) is not set");
        }
        char[] password = System.getProperty("stub.server.keystore.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            store.load(in, password);
        }
        // PKIX picks the key by SNI, so one SAN certificate or one alias per host both work.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---- routing ----

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = "GET".equals(ex.getRequestMethod());
            boolean post = "POST".equals(ex.getRequestMethod());
            if (get && "/privacy-q-water.html".equals(path)) {
                send(ex, 200, "text/html; charset=utf-8", POLICY_HTML.getBytes(StandardCharsets.UTF_8));
            } else if (get && path.startsWith("/uploads/avatar/") && path.endsWith(".png")) {
                avatar(ex, path.substring("/uploads/avatar/".length(), path.length() - 4));
            } else if (get && "/api/rsa/get".equals(path)) {
                publicKey(ex);
            } else if (post && "/api/rsa/exchange".equals(path)) {
                exchange(ex);
            } else if (post && path.startsWith("/api/")) {
                business(ex, path);
            } else {
                error(ex, 404, "Not found");
            }
        } catch (Exception e) {
            try {
                error(ex, 500, "Server error: " + e);
            } catch (Exception ignored) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }

    /** GET /api/rsa/get: {"code":1,"data":{"public_key": PEM, field and header names}}. */
    private static void publicKey(HttpExchange ex) throws Exception {
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(rsa.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        JSONObject data = new JSONObject().put("public_key", pem)
                .put("session_id_field", SESSION_FIELD).put("iv_field", IV_FIELD).put("data_field", DATA_FIELD)
                .put(SESSION_HEADER, SESSION_HEADER).put(IV_HEADER, IV_HEADER);
        json(ex, 200, new JSONObject().put("code", 1).put("msg", "ok").put("data", data));
    }

    /** POST /api/rsa/exchange, JSON {encrypted_key, expire}: answers data.session_id. */
    private static void exchange(HttpExchange ex) throws Exception {
        byte[] key;
        JSONObject request;
        try {
            request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            key = rsaCipher.doFinal(Base64.getMimeDecoder().decode(request.optString("encrypted_key", "")));
        } catch (Exception e) {
            error(ex, 400, "Bad key exchange");
            return;
        }
        if (key.length != 16 && key.length != 24 && key.length != 32) {
            error(ex, 400, "AES key must be 16, 24 or 32 bytes");
            return;
        }
        long now = System.currentTimeMillis();
        SESSIONS.values().removeIf(s -> s.expiresAtMillis() < now);
        long ttl = Math.max(60L, Math.min(MAX_SESSION_SECONDS, request.optLong("expire", MAX_SESSION_SECONDS)));
        String id = Accounts.randomHex(16);
        SESSIONS.put(id, new Session(key, now + ttl * 1000L));
        json(ex, 200, new JSONObject().put("code", 1).put("msg", "ok").put("data", new JSONObject().put(SESSION_FIELD, id)));
    }

    /**
     * Form {session_id, iv, data} (AES/CBC/PKCS5Padding, Base64, plaintext a JSON object of
     * strings). Answers {"data", "iv"} under the session key with a fresh IV. An unknown or
     * expired session is 401, an undecryptable payload 400, an unserved path 404.
     */
    private static void business(HttpExchange ex, String path) throws Exception {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String sessionId = form.get(SESSION_FIELD);
        Session session = sessionId == null ? null : SESSIONS.get(sessionId);
        if (session == null || session.expiresAtMillis() < System.currentTimeMillis()) {
            error(ex, 401, "AES session invalid or expired");
            return;
        }
        JSONObject request;
        try {
            byte[] iv = Base64.getMimeDecoder().decode(form.get(IV_FIELD));
            byte[] plain = aes(Cipher.DECRYPT_MODE, session.key(), iv,
                    Base64.getMimeDecoder().decode(form.get(DATA_FIELD)));
            request = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            error(ex, 400, "Bad encrypted payload");
            return;
        }
        JSONObject answer = ACCOUNTS.handle(path, request);
        if (answer == null) {
            error(ex, 404, "Endpoint not served");
            return;
        }
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] sealed = aes(Cipher.ENCRYPT_MODE, session.key(), iv, answer.toString().getBytes(StandardCharsets.UTF_8));
        json(ex, 200, new JSONObject()
                .put(DATA_FIELD, Base64.getEncoder().encodeToString(sealed))
                .put(IV_FIELD, Base64.getEncoder().encodeToString(iv)));
    }

    /** A 96x96 PNG coloured from the openid's hash, for avatar URLs handed out by oauth. */
    private static void avatar(HttpExchange ex, String openid) throws Exception {
        if (!ACCOUNTS.knowsOpenid(openid)) {
            error(ex, 404, "Unknown avatar");
            return;
        }
        String hash = Accounts.sha256Hex(openid);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(hash.substring(0, 6), 16)));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.WHITE);
        g.fillOval(28, 16, 40, 40);
        g.fillOval(16, 60, 64, 56);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    // ---- helpers ----

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void error(HttpExchange ex, int status, String msg) throws Exception {
        json(ex, status, new JSONObject().put("code", 0).put("msg", msg));
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws Exception {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static final String POLICY_HTML = """
            <!doctype html>
            <html lang="zh-CN"><head><meta charset="UTF-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <title>超爱喝水隐私政策</title></head>
            <body>
            <h1>超爱喝水隐私政策</h1>
            <p>欢迎使用“超爱喝水”。我们重视您的个人信息保护，请在使用前仔细阅读本政策。</p>
            <h2>一、我们收集的信息</h2>
            <p>1. 设备信息：为展示和结算广告、防范作弊，我们会收集设备标识符（如OAID）、设备型号与系统版本。</p>
            <p>2. 微信登录信息：您使用微信登录时，我们会获取您的微信openid、昵称和头像。</p>
            <p>3. 账户与提现信息：您的金币余额、收益明细与提现记录。</p>
            <p>4. 崩溃日志：应用异常时的错误信息与设备型号，用于修复问题。</p>
            <h2>二、信息的使用与存储</h2>
            <p>上述信息仅用于提供饮水记录、广告奖励、收益结算与微信提现等服务，存储于我们的服务器，在提供服务所需的期限内保存，不会出售给任何第三方。</p>
            <h2>三、您的权利</h2>
            <p>您可以随时退出登录，或联系我们查询、更正、删除您的个人信息。</p>
            <h2>四、联系我们</h2>
            <p>如有任何疑问，请通过应用内“我的”页面中的“联系我们”与我们联系。</p>
            </body></html>
            """;
}
