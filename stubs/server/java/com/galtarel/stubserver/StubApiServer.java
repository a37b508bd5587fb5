/*
 * Stand-in for the flyers API server (api.flyers.example and api.shopflyers.example) and for the hosts of the
 * images, flyer pages and PDFs its data points to: a small local server on the JDK's com.sun.net.httpserver,
 * reached through the JVM's http.proxyHost setting, and for https through https.proxyHost: a CONNECT tunnel to
 * the same handler behind TLS, with a certificate made by keytool at start that only this JVM trusts. The API
 * hosts answer over https alone. The catalogue is stubs/server/catalogue.json (dates as day
 * offsets from today); users, favourites, loyalty cards, devices and topic subscriptions live in memory.
 * Nothing leaves the machine.
 */
package com.galtarel.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubApiServer {

    /** The salt that ApiUtils.generateAuthKey appends. */
    static final String SALT = "AUTH_SALT_PLACEHOLDER";
    static final String FLYERS_HOST = "api.flyers.example";
    static final String SHOP_HOST = "api.shopflyers.example";
    static final String IMG = "http://img.flyers.example";
    static final String WWW = "http://www.flyers.example";
    static final double CATEGORY_RADIUS_KM = 5, FLYER_RADIUS_KM = 15;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    // Catalogue (field names = keys of catalogue.json)
    static class Category { int id; String name_it, icon; }
    static class Company { int id; String name, logo; }
    static class Store { int id, company; String address, city, phone; double lat, lng; List<String> hours; }
    static class Flyer {
        int id, company, category, from, to, priority;
        String ext_id, name, campaign_url;
        boolean promoted, national, ads_free;
        List<String> pages;
    }
    static class Campaign { String ext_id, title; int flyer; }
    static class Product {
        int id, company;
        String ext_id, name, brand, external_url;
        Integer flyer, page, from, to;
        Float new_price, old_price;
    }
    static class FeaturedProduct { String title; int product; }
    static class Topic { int id; String name, icon; }
    static class LoyaltyCompany { int id, company; String ext_id, name, card_name; }
    static class Card { int id, loyalty_company; String ext_id, card_number, format; }
    static class User {
        int id;
        String ext_id, email, password, gender, birthdate, fb_token;
        List<Integer> favorites = new ArrayList<>();
        List<Card> cards = new ArrayList<>();
        transient Set<String> tokens = new HashSet<>();
    }
    static class Catalogue {
        List<Category> categories;
        List<Company> companies;
        List<Store> stores;
        List<Flyer> flyers;
        Campaign featured_campaign;
        List<Product> products;
        FeaturedProduct featured_product;
        List<Topic> topics;
        List<LoyaltyCompany> loyalty_companies;
        List<User> users;
    }

    /** One answer: status, content type, body. */
    record Res(int status, String type, byte[] body) {}

    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;
    private final SSLContext tls;
    private final ExecutorService pool;
    private final Catalogue cat;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /** device_id -> registration (token, device_type, lat, lng). */
    private final Map<String, Map<String, String>> devices = new HashMap<>();
    /** device_id -> topic id -> subscription id. */
    private final Map<String, Map<Integer, String>> subscriptions = new HashMap<>();
    private final Map<String, byte[]> pngs = new HashMap<>();
    private int nextUserId = 1, nextCardId = 1;

    private StubApiServer(Catalogue cat) throws IOException {
        this.cat = cat;
        for (User u : cat.users) {
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, u.id + 1);
            for (Card c : u.cards) {
                c.id = nextCardId++;
                c.ext_id = "CARD-" + c.id;
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        tls = tls();
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.setExecutor(pool);
        secure.createContext("/", this::handle);
        secure.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::tunnel);
    }

    /** A key and self-signed certificate for the https hosts, made once a JVM by the JDK's keytool. */
    private static SSLContext tls() throws IOException {
        char[] pass = "stubpass".toCharArray();
        try {
            String file = System.getProperty("stubserver.keystore");
            if (file == null) {
                Path dir = Files.createTempDirectory("stub-api");
                dir.toFile().deleteOnExit();
                file = dir.resolve("stub.p12").toString();
                Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-keystore", file, "-storetype", "PKCS12", "-storepass", "stubpass", "-alias", "stub",
                        "-keyalg", "EC", "-dname", "CN=" + FLYERS_HOST, "-validity", "30",
                        "-ext", "SAN=dns:" + FLYERS_HOST + ",dns:" + SHOP_HOST + ",dns:static.flyerhub.example")
                        .redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                if (p.waitFor() != 0) throw new IOException("keytool failed");
                Paths.get(file).toFile().deleteOnExit();
                System.setProperty("stubserver.keystore", file);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(file))) {
                ks.load(in, pass);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
            keys.init(ks, pass);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Answers each CONNECT with 200, then pipes the bytes both ways to the TLS side. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                pool.execute(() -> {
                    try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort())) {
                        InputStream in = c.getInputStream();
                        // Skips the request line and headers by counting consecutive CR or LF
                        // bytes until the four of "\r\n\r\n". It then answers 200 and tunnels to
                        // the local TLS server whatever host was named, unlike a real proxy, which
                        // connects to the host given in the CONNECT line.
                        for (int n = 0, b; n < 4 && (b = in.read()) >= 0; ) n = (b == '\r' || b == '\n') ? n + 1 : 0;
                        c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        pool.execute(() -> pipe(s, c));
                        pipe(c, s);
                    } catch (IOException ignored) {
                        // the client went away
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // either side closed
        }
    }

    /** Starts on a free port of the loopback address, with the catalogue from stubs/server/catalogue.json. */
    public static StubApiServer start() {
        try {
            Path file = Paths.get(System.getProperty("stubserver.catalogue", "stubs/server/catalogue.json"));
            try (Reader r = Files.exists(file) ? Files.newBufferedReader(file, StandardCharsets.UTF_8)
                    : new InputStreamReader(resource("catalogue.json"), StandardCharsets.UTF_8)) {
                return new StubApiServer(new Gson().fromJson(r, Catalogue.class));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server could not start", e);
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = StubApiServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("catalogue.json not found");
        return in;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
    }

    /** A copy of what a device registered (token, device_type, lat, lng), or null. */
    public synchronized Map<String, String> device(String deviceId) {
        Map<String, String> d = devices.get(deviceId);
        return d == null ? null : new HashMap<>(d);
    }

    /** Sends every HTTP and HTTPS request of this JVM (HttpURLConnection) to the server, trusting its certificate. */
    public static void useAsProxy(StubApiServer s) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(s.tls.getSocketFactory());
        System.clearProperty("http.nonProxyHosts");
    }

    // ---------------------------------------------------------------- plumbing

    private void handle(HttpExchange ex) throws IOException {
        Res r;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            }
            Map<String, String> p = params(ex);
            synchronized (this) {
                boolean api = host.equalsIgnoreCase(FLYERS_HOST) || host.equalsIgnoreCase(SHOP_HOST);
                r = api && !(ex instanceof HttpsExchange) ? message(403, 403, "Richiesta HTTPS")
                        : route(ex.getRequestMethod(), host.toLowerCase(Locale.ROOT), uri.getPath(), p, ex.getRequestHeaders());
            }
        } catch (Exception e) {
            r = message(500, 500, "Errore del server: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        if ("HEAD".equals(ex.getRequestMethod()) || r.body().length == 0) {
            ex.sendResponseHeaders(r.status(), -1);
        } else {
            ex.sendResponseHeaders(r.status(), r.body().length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body());
            }
        }
        ex.close();
    }

    /** Query parameters and form fields, in order; a field without '=' has a null value. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(p, ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (ct == null || ct.startsWith("application/x-www-form-urlencoded"))) {
            Charset cs = StandardCharsets.ISO_8859_1;
            if (ct != null && ct.contains("charset=")) cs = Charset.forName(ct.substring(ct.indexOf("charset=") + 8).trim());
            parse(p, new String(body, StandardCharsets.US_ASCII), cs);
        }
        return p;
    }

    static void parse(Map<String, String> p, String s, Charset cs) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), cs), i < 0 ? null : URLDecoder.decode(kv.substring(i + 1), cs));
        }
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The client's key: md5("my" + the listed parameters that were sent, in this order + salt). */
    static boolean authOk(Map<String, String> p, String... keys) {
        StringBuilder sb = new StringBuilder("my");
        for (String k : keys) {
            if (p.containsKey(k)) sb.append(p.get(k));
        }
        return md5(sb.append(SALT).toString()).equals(p.get("auth"));
    }

    static Res json(int status, JsonElement body) {
        return new Res(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Res message(int status, int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", text);
        return json(status, o);
    }

    static Res ok() {
        return message(200, 200, "ok");
    }

    static Res badAuth() {
        return message(403, 403, "Chiave di autenticazione non valida");
    }

    static Double dbl(String s) {
        try {
            return s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Integer integer(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- routing

    Res route(String method, String host, String path, Map<String, String> p, Headers h) {
        if (path.startsWith("/api/") && (host.equals(FLYERS_HOST) || host.equals(SHOP_HOST))) {
            String ep = method + " " + path.substring(4);
            Res r = host.equals(FLYERS_HOST) ? flyersApi(ep, p, h) : shopApi(ep, p, h);
            return r != null ? r : message(404, 404, "Risorsa non trovata: " + ep);
        }
        if (path.startsWith("/view/")) return page(path.substring(6), integer(p.get("page")));
        if (path.startsWith("/download/") && path.endsWith(".pdf")) {
            Flyer f = flyerByExt(path.substring(10, path.length() - 4));
            return f == null ? message(404, 404, "Volantino non trovato") : new Res(200, "application/pdf", pdf(f));
        }
        return new Res(200, "image/png", png(host + path));
    }

    private Res flyersApi(String ep, Map<String, String> p, Headers h) {
        Double lat = dbl(p.get("lat")), lng = dbl(p.get("lng"));
        switch (ep) {
            case "GET /categories": {
                return json(200, categoriesJson());
            }
            case "GET /categoriesandfeatured": {
                if (!authOk(p, "lat", "lng", "acc")) return badAuth();
                JsonObject o = new JsonObject();
                o.add("categories", categoriesJson());
                JsonObject featured = featuredJson(lat, lng);
                if (featured != null) o.add("featured", featured);
                return json(200, o);
            }
            case "GET /bycategory": {
                if (!authOk(p, "cat", "lat", "lng", "acc")) return badAuth();
                Integer c = integer(p.get("cat"));
                return json(200, flyersJson(cat.flyers.stream()
                        .filter(f -> c != null && f.category == c && available(f, lat, lng, CATEGORY_RADIUS_KM))
                        .sorted(Comparator.comparingInt((Flyer f) -> -f.priority)).collect(Collectors.toList())));
            }
            case "GET /promoted": {
                if (!authOk(p, "lat", "lng", "acc")) return badAuth();
                JsonObject o = new JsonObject();
                JsonObject featured = featuredJson(lat, lng);
                if (featured != null) o.add("featured", featured);
                o.add("promoted", flyersJson(cat.flyers.stream()
                        .filter(f -> f.promoted && available(f, lat, lng, FLYER_RADIUS_KM))
                        .sorted(Comparator.comparingInt((Flyer f) -> -f.priority)).collect(Collectors.toList())));
                o.add("products", featuredProductJson(lat, lng));
                return json(200, o);
            }
            case "GET /flyer/":
            case "GET /flyer": {
                if (!authOk(p, "id", "lat", "lng", "acc")) return badAuth();
                Flyer f = flyer(integer(p.get("id")));
                return f == null ? message(404, 404, "Volantino non trovato") : json(200, flyerJson(f));
            }
            case "POST /device/register": {
                Map<String, String> d = devices.computeIfAbsent(String.valueOf(p.get("device_id")), k -> new HashMap<>());
                for (String k : new String[] {"token", "device_type", "lat", "lng"}) {
                    if (p.get(k) != null) d.put(k, p.get(k));
                }
                return ok();
            }
            case "POST /device/push/unregister": {
                Map<String, String> d = devices.get(String.valueOf(p.get("device_id")));
                if (d == null || d.remove("token") == null) return message(404, 1, "Dispositivo non registrato");
                return ok();
            }
            case "POST /user/create": {
                if (!authOk(p, "device_id", "email", "password", "device_type", "signup_source")) return badAuth();
                if (p.get("email") == null || p.get("password") == null) return message(400, 2, "Email e password obbligatorie");
                if (userByEmail(p.get("email")) != null) return message(409, 1, "Email già registrata");
                User u = newUser(p.get("email"));
                u.password = p.get("password");
                return json(200, userJson(u, newToken(u)));
            }
            case "POST /user/login": {
                if (!authOk(p, "device_id", "email", "password", "device_type")) return badAuth();
                User u = userByEmail(p.get("email"));
                if (u == null || u.password == null || !u.password.equals(p.get("password"))) {
                    return message(401, 1, "Email o password errate");
                }
                return json(200, userJson(u, newToken(u)));
            }
            case "DELETE /user/logout": {
                User u = tokenUser(h);
                if (u == null) return message(401, 401, "Token non valido");
                if (!authOk(p)) return badAuth();
                u.tokens.remove(h.getFirst("MYV-Auth-Token"));
                return ok();
            }
            case "POST /user/facebookconnect": {
                if (!authOk(p, "device_id", "fb_token", "device_type", "signup_source")) return badAuth();
                String token = p.get("fb_token");
                if (token == null || token.isEmpty()) return message(400, 2, "Token Facebook mancante");
                User u = users.values().stream().filter(x -> token.equals(x.fb_token)).findFirst().orElse(null);
                if (u == null) {
                    u = newUser("fb-" + md5(token).substring(0, 10) + "@facebook.example");
                    u.fb_token = token;
                }
                return json(200, userJson(u, newToken(u)));
            }
            case "POST /user/update": {
                if (!authOk(p, "user_ext", "email", "gender", "birthday")) return badAuth();
                User u = userByExt(p.get("user_ext"));
                if (u == null) return message(404, 404, "Utente non trovato");
                if (p.get("email") != null) u.email = p.get("email");
                if (p.get("gender") != null) u.gender = p.get("gender");
                if (p.get("birthday") != null) u.birthdate = p.get("birthday");
                return ok();
            }
            case "GET /user/company/favorites": {
                if (!authOk(p, "lat", "lng", "acc", "user_ext_id")) return badAuth();
                User u = userByExt(p.get("user_ext_id"));
                if (u == null) return message(404, 404, "Utente non trovato");
                return json(200, flyersJson(cat.flyers.stream()
                        .filter(f -> u.favorites.contains(f.company) && available(f, lat, lng, FLYER_RADIUS_KM))
                        .sorted(Comparator.comparing((Flyer f) -> company(f.company).name).thenComparingInt(f -> -f.priority))
                        .collect(Collectors.toList())));
            }
            case "POST /user/company/addtofavorites":
            case "POST /user/company/removefromfavorites": {
                if (!authOk(p, "company_id", "user_ext_id")) return badAuth();
                User u = userByExt(p.get("user_ext_id"));
                Integer c = integer(p.get("company_id"));
                if (u == null) return message(404, 404, "Utente non trovato");
                if (c == null || company(c) == null) return message(404, 404, "Azienda non trovata");
                if (ep.endsWith("removefromfavorites")) {
                    u.favorites.remove(c);
                    return ok();
                }
                if (u.favorites.contains(c)) return message(200, 1, "Azienda già tra i preferiti");
                u.favorites.add(c);
                return ok();
            }
            case "GET /search": {
                if (!authOk(p, "q", "lat", "lng", "acc")) return badAuth();
                String[] words = String.valueOf(p.get("q")).toLowerCase(Locale.ITALIAN).trim().split("\\s+");
                JsonArray a = new JsonArray();
                for (Flyer f : cat.flyers) {
                    if (words[0].isEmpty() || !available(f, lat, lng, FLYER_RADIUS_KM)) continue;
                    JsonArray pages = new JsonArray();
                    for (int i = 0; i < f.pages.size(); i++) {
                        String text = f.pages.get(i).toLowerCase(Locale.ITALIAN);
                        boolean all = true;
                        for (String w : words) all &= text.contains(w);
                        if (all) pages.add(i + 1);
                    }
                    if (pages.size() > 0) {
                        JsonObject o = new JsonObject();
                        o.add("flyer", flyerJson(f));
                        o.add("results", pages);
                        a.add(o);
                    }
                }
                return json(200, a);
            }
            case "GET /getflyerstores": {
                if (!authOk(p, "flyer_id", "category_id", "lat", "lng")) return badAuth();
                if (lat == null || lng == null) return message(400, 2, "Posizione mancante");
                Set<Integer> companies = new HashSet<>();
                double radius;
                if (p.containsKey("flyer_id")) {
                    Flyer f = flyer(integer(p.get("flyer_id")));
                    if (f == null) return message(404, 404, "Volantino non trovato");
                    companies.add(f.company);
                    radius = FLYER_RADIUS_KM;
                } else {
                    Integer c = integer(p.get("category_id"));
                    cat.flyers.stream().filter(f -> c != null && f.category == c && validNow(f)).forEach(f -> companies.add(f.company));
                    radius = CATEGORY_RADIUS_KM;
                }
                JsonArray a = new JsonArray();
                cat.stores.stream().filter(s -> companies.contains(s.company) && distanceKm(lat, lng, s.lat, s.lng) <= radius)
                        .sorted(Comparator.comparingDouble(s -> distanceKm(lat, lng, s.lat, s.lng)))
                        .forEach(s -> a.add(storeJson(s, lat, lng)));
                return json(200, a);
            }
            default:
                return null;
        }
    }

    private Res shopApi(String ep, Map<String, String> p, Headers h) {
        String device = String.valueOf(p.get("device_id"));
        switch (ep) {
            case "GET /user/loyalty_companies": {
                if (tokenUser(h) == null) return message(401, 401, "Token non valido");
                if (!authOk(p)) return badAuth();
                JsonArray a = new JsonArray();
                cat.loyalty_companies.forEach(lc -> a.add(loyaltyCompanyJson(lc)));
                return json(200, a);
            }
            case "GET /user/loyalty_cards": {
                User u = tokenUser(h);
                if (u == null) return message(401, 401, "Token non valido");
                if (!authOk(p)) return badAuth();
                JsonArray a = new JsonArray();
                u.cards.forEach(c -> a.add(cardJson(u, c)));
                return json(200, a);
            }
            case "POST /user/loyalty_cards": {
                User u = tokenUser(h);
                if (u == null) return message(401, 401, "Token non valido");
                if (!authOk(p, "loyalty_company", "card_number", "card_number_format")) return badAuth();
                LoyaltyCompany lc = loyaltyCompany(integer(p.get("loyalty_company")));
                if (lc == null || p.get("card_number") == null) return message(404, 404, "Carta non valida");
                Card c = new Card();
                c.id = nextCardId++;
                c.ext_id = "CARD-" + c.id;
                c.loyalty_company = lc.id;
                c.card_number = p.get("card_number");
                c.format = p.get("card_number_format");
                u.cards.add(c);
                return json(200, cardJson(u, c));
            }
            case "DELETE /user/loyalty_cards": {
                User u = tokenUser(h);
                if (u == null) return message(401, 401, "Token non valido");
                if (!authOk(p, "card_id", "card_ext_id")) return badAuth();
                Integer id = integer(p.get("card_id"));
                boolean removed = u.cards.removeIf(c -> id != null && c.id == id && c.ext_id.equals(p.get("card_ext_id")));
                return removed ? ok() : message(404, 404, "Carta non trovata");
            }
            case "GET /products": {
                if (!authOk(p, "lat", "lng", "acc")) return badAuth();
                Double lat = dbl(p.get("lat")), lng = dbl(p.get("lng"));
                JsonArray a = new JsonArray();
                availableProducts(lat, lng).forEach(pr -> a.add(productJson(pr)));
                JsonObject o = new JsonObject();
                o.add("products", a);
                return json(200, o);
            }
            case "POST /pushnotifications/subscribe": {
                if (!authOk(p, "device_id", "token", "device_type", "topic")) return badAuth();
                Topic t = topic(integer(p.get("topic")));
                if (t == null) return message(404, 404, "Argomento non trovato");
                Map<Integer, String> subs = subscriptions.computeIfAbsent(device, k -> new LinkedHashMap<>());
                subs.computeIfAbsent(t.id, k -> "sub-" + UUID.randomUUID());
                if (p.get("token") != null) devices.computeIfAbsent(device, k -> new HashMap<>()).put("token", p.get("token"));
                return json(200, subscriptionJson(t, subs.get(t.id)));
            }
            case "POST /pushnotifications/unsubscribe": {
                if (!authOk(p, "device_id", "device_type", "topic")) return badAuth();
                Map<Integer, String> subs = subscriptions.get(device);
                Integer t = integer(p.get("topic"));
                if (subs == null || t == null || subs.remove(t) == null) return message(200, 1, "Iscrizione non trovata");
                return ok();
            }
            case "GET /pushnotifications/subscriptions": {
                if (!authOk(p, "device_id")) return badAuth();
                JsonObject o = new JsonObject();
                o.add("topics", topicsJson());
                JsonArray a = new JsonArray();
                subscriptions.getOrDefault(device, Map.of()).forEach((id, sub) -> a.add(subscriptionJson(topic(id), sub)));
                o.add("subscriptions", a);
                return json(200, o);
            }
            case "GET /pushnotifications/topics": {
                return json(200, topicsJson());
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- data rules

    static boolean validNow(Flyer f) {
        return f.from <= 0 && f.to >= 0;
    }

    /** Valid today, and national or sold by a store within the radius of the position (national only without one). */
    boolean available(Flyer f, Double lat, Double lng, double radiusKm) {
        return validNow(f) && (f.national || near(f.company, lat, lng, radiusKm));
    }

    boolean near(int company, Double lat, Double lng, double radiusKm) {
        return lat != null && lng != null && cat.stores.stream()
                .anyMatch(s -> s.company == company && distanceKm(lat, lng, s.lat, s.lng) <= radiusKm);
    }

    List<Product> availableProducts(Double lat, Double lng) {
        return cat.products.stream().filter(pr -> {
            if (pr.flyer != null) return available(flyer(pr.flyer), lat, lng, FLYER_RADIUS_KM);
            return pr.from <= 0 && pr.to >= 0 && near(pr.company, lat, lng, FLYER_RADIUS_KM);
        }).collect(Collectors.toList());
    }

    Flyer flyer(Integer id) {
        return id == null ? null : cat.flyers.stream().filter(f -> f.id == id).findFirst().orElse(null);
    }

    Flyer flyerByExt(String ext) {
        return cat.flyers.stream().filter(f -> f.ext_id.equals(ext)).findFirst().orElse(null);
    }

    Company company(int id) {
        return cat.companies.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    Topic topic(Integer id) {
        return id == null ? null : cat.topics.stream().filter(t -> t.id == id).findFirst().orElse(null);
    }

    LoyaltyCompany loyaltyCompany(Integer id) {
        return id == null ? null : cat.loyalty_companies.stream().filter(l -> l.id == id).findFirst().orElse(null);
    }

    User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(String.valueOf(email))).findFirst().orElse(null);
    }

    User userByExt(String ext) {
        return users.values().stream().filter(u -> u.ext_id.equals(ext)).findFirst().orElse(null);
    }

    User newUser(String email) {
        User u = new User();
        u.id = nextUserId++;
        u.ext_id = String.format("USR-%04d", u.id);
        u.email = email;
        users.put(u.id, u);
        return u;
    }

    static String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        u.tokens.add(token);
        return token;
    }

    /** The user named by MYV-Auth-User when MYV-Auth-Token is one of its tokens, else null. */
    User tokenUser(Headers h) {
        Integer id = integer(h.getFirst("MYV-Auth-User"));
        User u = id == null ? null : users.get(id);
        return u != null && u.tokens.contains(h.getFirst("MYV-Auth-Token")) ? u : null;
    }

    // ---------------------------------------------------------------- JSON of the wrappers

    static String day(int offset, String time) {
        return LocalDate.now().plusDays(offset).atTime(java.time.LocalTime.parse(time)).format(DATE);
    }

    JsonArray categoriesJson() {
        JsonArray a = new JsonArray();
        for (Category c : cat.categories) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name_it", c.name_it);
            o.addProperty("image", IMG + "/categories/" + c.icon + ".png");
            a.add(o);
        }
        return a;
    }

    JsonObject companyJson(int id) {
        Company c = company(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("logo", IMG + "/logos/" + c.logo + ".png");
        return o;
    }

    JsonObject flyerJson(Flyer f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("ext_id", f.ext_id);
        o.addProperty("name", f.name);
        o.addProperty("category_id", String.valueOf(f.category));
        o.addProperty("company_id", f.company);
        o.add("company", companyJson(f.company));
        o.addProperty("priority", f.priority);
        o.addProperty("is_national", f.national ? 1 : 0);
        o.addProperty("visible_from", day(f.from, "00:00:00"));
        o.addProperty("valid_from", day(f.from, "00:00:00"));
        o.addProperty("valid_to", day(f.to, "23:59:59"));
        o.addProperty("creationdate", day(f.from, "00:00:00"));
        o.addProperty("preview_image", IMG + "/flyers/" + f.ext_id + ".png");
        o.addProperty("preview_image_large", IMG + "/flyers/" + f.ext_id + "-large.png");
        o.addProperty("promoted_image", IMG + "/flyers/" + f.ext_id + "-promoted.png");
        o.addProperty("view_url", WWW + "/view/" + f.ext_id);
        o.addProperty("share_url", WWW + "/view/" + f.ext_id);
        o.addProperty("static_url", WWW + "/view/" + f.ext_id);
        o.addProperty("download_url", WWW + "/download/" + f.ext_id + ".pdf");
        o.addProperty("size", (pdf(f).length + 1023) / 1024 + " KB");
        o.addProperty("ads_free", f.ads_free);
        if (f.campaign_url != null) o.addProperty("campaign_url", f.campaign_url);
        return o;
    }

    JsonArray flyersJson(List<Flyer> flyers) {
        JsonArray a = new JsonArray();
        flyers.forEach(f -> a.add(flyerJson(f)));
        return a;
    }

    /** The featured campaign as FeaturedListWrapper, when its flyer is available here. */
    JsonObject featuredJson(Double lat, Double lng) {
        Campaign c = cat.featured_campaign;
        Flyer f = c == null ? null : flyer(c.flyer);
        if (f == null || !available(f, lat, lng, FLYER_RADIUS_KM)) return null;
        JsonObject item = new JsonObject();
        item.addProperty("ext_id", c.ext_id);
        item.add("flyer", flyerJson(f));
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject o = new JsonObject();
        o.addProperty("title", c.title);
        o.add("list", list);
        return o;
    }

    /** FeaturedProductWrapper: the featured product when available, and the count of the products here. */
    JsonObject featuredProductJson(Double lat, Double lng) {
        List<Product> here = availableProducts(lat, lng);
        JsonObject o = new JsonObject();
        o.addProperty("products_count", here.size());
        FeaturedProduct fp = cat.featured_product;
        Product pr = fp == null ? null : here.stream().filter(x -> x.id == fp.product).findFirst().orElse(null);
        if (pr != null) {
            o.add("featured_product", productJson(pr));
            o.addProperty("featured_product_ext_id", pr.ext_id);
            o.addProperty("featured_title", fp.title);
        }
        return o;
    }

    JsonObject productJson(Product pr) {
        Flyer f = pr.flyer == null ? null : flyer(pr.flyer);
        JsonObject o = new JsonObject();
        o.addProperty("id_int", pr.id);
        o.addProperty("ext_id", pr.ext_id);
        o.addProperty("product_name", pr.name);
        o.addProperty("brand_name", pr.brand);
        o.add("company", companyJson(pr.company));
        o.addProperty("image_url", IMG + "/products/" + pr.ext_id + ".png");
        o.addProperty("new_price", pr.new_price);
        o.addProperty("old_price", pr.old_price);
        if (pr.new_price != null && pr.old_price != null && pr.old_price > 0) {
            o.addProperty("discount_percentage", (float) Math.round((pr.old_price - pr.new_price) * 100 / pr.old_price));
        }
        o.addProperty("valid_from", day(f != null ? f.from : pr.from, "00:00:00"));
        o.addProperty("valid_to", day(f != null ? f.to : pr.to, "23:59:59"));
        if (f != null) o.add("flyer", flyerJson(f));
        if (pr.page != null) o.addProperty("flyer_page", pr.page);
        if (pr.external_url != null) o.addProperty("external_url", pr.external_url);
        return o;
    }

    JsonObject storeJson(Store s, double lat, double lng) {
        JsonArray hours = new JsonArray();
        for (String day : s.hours) {
            JsonObject d = new JsonObject();
            d.addProperty("isActive", !day.isEmpty());
            if (!day.isEmpty()) {
                d.addProperty("timeFrom", day.substring(0, day.indexOf('-')));
                d.addProperty("timeTill", day.substring(day.indexOf('-') + 1));
            }
            hours.add(d);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("ext_id", "STORE-" + s.id);
        o.add("company", companyJson(s.company));
        o.addProperty("address", s.address);
        o.addProperty("city", s.city);
        o.addProperty("phone", s.phone);
        o.addProperty("lat", s.lat);
        o.addProperty("lng", s.lng);
        o.addProperty("opening_hours", hours.toString());
        o.addProperty("distance", (float) (Math.round(distanceKm(lat, lng, s.lat, s.lng) * 100) / 100.0));
        return o;
    }

    JsonArray topicsJson() {
        JsonArray a = new JsonArray();
        for (Topic t : cat.topics) {
            JsonObject o = new JsonObject();
            o.addProperty("topic_id", t.id);
            o.addProperty("name", t.name);
            o.addProperty("image_url", IMG + "/topics/" + t.icon + ".png");
            a.add(o);
        }
        return a;
    }

    static JsonObject subscriptionJson(Topic t, String sub) {
        JsonObject o = new JsonObject();
        o.addProperty("topic_id", t.id);
        o.addProperty("topic_arn", "topic-" + t.id);
        o.addProperty("subscription_arn_id", sub);
        return o;
    }

    JsonObject loyaltyCompanyJson(LoyaltyCompany lc) {
        JsonObject o = new JsonObject();
        o.addProperty("id", lc.id);
        o.addProperty("ext_id", lc.ext_id);
        o.addProperty("name", lc.name);
        o.addProperty("card_name", lc.card_name);
        o.addProperty("company_id", lc.company);
        o.add("company", companyJson(lc.company));
        o.addProperty("card_image_url", IMG + "/cards/" + lc.ext_id + ".png");
        return o;
    }

    JsonObject cardJson(User u, Card c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("ext_id", c.ext_id);
        o.addProperty("card_number", c.card_number);
        if (c.format != null) o.addProperty("card_number_format", c.format);
        o.addProperty("user_id", u.id);
        o.addProperty("loyalty_company_id", c.loyalty_company);
        o.add("loyalty_company", loyaltyCompanyJson(loyaltyCompany(c.loyalty_company)));
        return o;
    }

    static JsonObject userJson(User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("ext_id", u.ext_id);
        o.addProperty("email", u.email);
        o.addProperty("auth_token", token);
        if (u.gender != null) o.addProperty("gender", u.gender);
        if (u.birthdate != null) o.addProperty("birthdate", u.birthdate);
        return o;
    }

    // ---------------------------------------------------------------- images, pages, PDFs

    /** A plain PNG of one colour derived from the name. */
    byte[] png(String name) {
        return pngs.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((n.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f));
            g.fillRect(0, 0, 120, 160);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The flyer's online page: its pages' texts, the asked page marked. */
    Res page(String ext, Integer current) {
        Flyer f = flyerByExt(ext);
        if (f == null) return message(404, 404, "Volantino non trovato");
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(html(f.name)).append("</title></head><body><h1>").append(html(company(f.company).name))
                .append(" - ").append(html(f.name)).append("</h1><p>Valido dal ")
                .append(LocalDate.now().plusDays(f.from).format(DAY)).append(" al ")
                .append(LocalDate.now().plusDays(f.to).format(DAY)).append("</p>");
        for (int i = 0; i < f.pages.size(); i++) {
            boolean cur = current != null && current == i + 1;
            sb.append("<div id=\"page-").append(i + 1).append(cur ? "\" class=\"page current\">" : "\" class=\"page\">")
                    .append("<h2>Pagina ").append(i + 1).append("</h2><p>").append(html(f.pages.get(i))).append("</p></div>");
        }
        return new Res(200, "text/html; charset=utf-8", sb.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** A small valid PDF: one page per flyer page, with its title and text. */
    byte[] pdf(Flyer f) {
        int n = f.pages.size();
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(4 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < n; i++) {
            String text = "BT /F1 14 Tf 40 780 Td (" + pdfText(company(f.company).name + " - " + f.name + " - Pagina " + (i + 1))
                    + ") Tj 0 -30 Td /F1 11 Tf (" + pdfText(f.pages.get(i)) + ") Tj ET";
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objs.add("<< /Length " + text.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(sb.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            sb.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = sb.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        sb.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
