// Stand-in for the app's JSON backend (the *.example API hosts): a small working server on 127.0.0.1:80 (http)
// and :443 (https, self-signed certificate for the names in stubs/hosts). It keeps its state in memory (Store,
// seeded from stubs/server/seed.json), answers every path the app calls in the envelope {code, msg, data} over
// https only (plain http gets 403: requests carry tokens, passwords and bank data),
// answers a GET of each picture the seed names (banners, logos, avatars) with a small plain image of one colour,
// and prints each request and each SMS it "sends" ("SMS <phone> <type> <code>") to stdout.
//   java stubserver.StubServer keys <dir> [hosts file, default stubs/hosts]  -> <dir>/stub-server.p12, <dir>/stub-trust.p12
//   java stubserver.StubServer serve <dir> <seed.json>
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static final String PASS = "changeit";
    static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A reply other than success: its code and msg go into the envelope. */
    static class Fail extends RuntimeException {
        final String code; final Object data;
        Fail(String code, String msg, Object data) { super(msg); this.code = code; this.data = data; }
    }
    static Fail fail(String code, String msg) { return new Fail(code, msg, null); }
    static Fail fail(String code, String msg, Object data) { return new Fail(code, msg, data); }

    /** Success envelope. */
    static Map<String, Object> ok(String msg, Object data) { return m("code", "1001", "msg", msg, "data", data); }

    /** Ordered map from key/value pairs (null values are left out of the JSON). */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static synchronized void log(String line) { OUT.println(line); }

    interface Route { Map<String, Object> handle(Req r); }

    /** One request: its form/query fields and the session rules. */
    static class Req {
        final Store st; final Map<String, String> p;
        Req(Store st, Map<String, String> p) { this.st = st; this.p = p; }
        String s(String k) { String v = p.get(k); return v == null || v.isEmpty() ? null : v; }
        String need(String k) { String v = s(k); if (v == null) throw fail("1009", "缺少参数 " + k); return v; }
        int i(String k) { try { return (int) Double.parseDouble(need(k)); } catch (NumberFormatException e) { throw fail("1009", "参数错误 " + k); } }
        int i(String k, int def) { return s(k) == null ? def : i(k); }
        double d(String k) { try { return s(k) == null ? 0 : Double.parseDouble(s(k)); } catch (NumberFormatException e) { throw fail("1009", "参数错误 " + k); } }
        List<Integer> ids(String k) {
            List<Integer> ids = new ArrayList<>();
            if (s(k) != null) for (String x : s(k).split(",")) if (!x.trim().isEmpty()) ids.add(Integer.parseInt(x.trim()));
            return ids;
        }
        Store.User optUser() { return st.userByToken(s("token")); }
        Store.User user(String kind) {
            Store.User u = optUser();
            if (u == null || !u.kind.equals(kind)) throw fail("2001", "登录信息失效");
            return u;
        }
        Store.User client() { return user("client"); }
        Store.User merchant() { return user("business"); }
    }

    static final Map<String, Route> ROUTES = new HashMap<>();
    /** The picture paths the seed names ("/banner/1.jpg", ...). */
    static final Set<String> PICTURES = new HashSet<>();

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("keys")) keys(Paths.get(args[1]), Paths.get(args.length > 2 ? args[2] : "stubs/hosts"));
        else if (args.length >= 3 && args[0].equals("serve")) serve(Paths.get(args[1]), Paths.get(args[2]));
        else { System.err.println("usage: StubServer keys <dir> [hosts] | serve <dir> <seed.json>"); System.exit(2); }
    }

    /** Self-signed certificate for every host of the hosts file, and a trust store holding it for the app's JVM. */
    static void keys(Path dir, Path hosts) throws Exception {
        Files.createDirectories(dir);
        String san = Files.readAllLines(hosts).stream().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#"))
                .flatMap(l -> java.util.Arrays.stream(l.split("\\s+")).skip(1)).distinct().map(h -> "dns:" + h)
                .collect(Collectors.joining(",")) + ",dns:localhost,ip:127.0.0.1";
        Path ks = dir.resolve("stub-server.p12"), ts = dir.resolve("stub-trust.p12"), cer = dir.resolve("stub-server.cer");
        for (Path f : new Path[]{ks, ts, cer}) Files.deleteIfExists(f);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub-server",
                "-ext", "SAN=" + san, "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", ks.toString(), "-storepass", PASS, "-file", cer.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cer.toString(), "-keystore", ts.toString(),
                "-storetype", "PKCS12", "-storepass", PASS);
        OUT.println("keys written: " + ks + ", " + ts);
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + out);
    }

    static void serve(Path dir, Path seed) throws Exception {
        Store st = Store.load(seed);
        UserPaths.register(ROUTES);
        MoneyPaths.register(ROUTES);
        MessagePaths.register(ROUTES);
        ActivePaths.register(ROUTES);
        BusinessPaths.register(ROUTES);
        Matcher pic = Pattern.compile("\"(/[^\"]+\\.(?:jpg|png))\"").matcher(Files.readString(seed));
        while (pic.find()) PICTURES.add(pic.group(1));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("stub-server.p12").toFile())) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", ex -> handle(st, ex));
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
        }
        log("stub server listening on 127.0.0.1:80 and :443, seed " + seed);
    }

    static void handle(Store st, HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            Route route = ROUTES.get(path);
            String picture = path.replaceFirst("!.*$", ""); // the app adds a style after '!', as in "/avatar/1.jpg!avatar"
            byte[] body;
            int status = 200;
            String code, type = "application/json;charset=utf-8";
            if (route == null && ex.getRequestMethod().equals("GET") && PICTURES.contains(picture)) {
                code = "200"; type = picture.endsWith(".png") ? "image/png" : "image/jpeg";
                body = picture(picture);
            } else if (route == null) {
                status = 404; code = "404";
                body = GSON.toJson(m("code", "404", "msg", "not found")).getBytes(StandardCharsets.UTF_8);
            } else if (!(ex instanceof HttpsExchange)) {
                status = 403; code = "403";
                body = GSON.toJson(m("code", "403", "msg", "https only")).getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, Object> reply;
                synchronized (st) {
                    try {
                        for (Store.Job j : st.jobs) st.advance(j);
                        reply = route.handle(new Req(st, p));
                    } catch (Fail f) {
                        reply = m("code", f.code, "msg", f.getMessage(), "data", f.data);
                    }
                }
                code = (String) reply.get("code");
                body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
            log(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " " + p + " -> " + code);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            log("ERROR " + ex.getRequestURI() + " " + e);
            e.printStackTrace(OUT);
            try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        }
    }

    /** A small picture in one colour made from its path, PNG or JPEG as its ending says. */
    static byte[] picture(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, path.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    static void parseForm(String raw, Map<String, String> p) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
