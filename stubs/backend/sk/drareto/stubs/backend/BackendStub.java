/*
 * Runs an HTTPS server on the loopback address and answers from a JSON data set loaded from
 * data.json, together with the state its requests build up: sessions, first-login steps, cards,
 * avatars, push tokens, service requests and outbox mails. The server's key pair lives in
 * KEYSTORE, and keytool creates it the first time it is missing. Every exchange goes through the
 * synchronized handle, so requests run one at a time. Paths under API go to api, which checks the
 * first-login or bearer token where the operation needs one; other paths go to serveFile, which
 * returns stored avatars and builds PNGs and HTML pages as they are requested. reset, called by
 * the constructor and before each test, reloads the data and drops all state and recorded
 * requests.
 */
package sk.drareto.stubs.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.*;
import java.util.stream.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the Global Finance app's server (the one host behind {@code Consts.URL}), over https
 * as that server is, with a self-signed certificate for 127.0.0.1 (see {@link #KEYSTORE}): the REST
 * API under {@code api/gfinance/v1/} (IApiMethods and FirstLoginApiMethods), the availability file
 * {@code und_const/apps.json}, the images under {@code data/globalfinance/} (card types, pages,
 * form icons, news, offices: solid-colour PNGs made here; avatars as uploaded), the online
 * insurance form pages and the privacy text. Every answer is computed from data.json (path:
 * system property {@code backend.data}, default {@code stubs/backend/data.json}) and the state the
 * requests build up: sessions, first-login steps, credentials, cards, avatars, push tokens,
 * service requests. Errors are JSON {@code {"result":false,"error":"..."}} with a non-2xx status.
 */
public class BackendStub {

    /** One received request: header names in lower case; form, multipart and query fields;
     *  byte lengths of multipart file parts by part name. */
    public record Request(String method, String path, Map<String, String> headers,
                          Map<String, String> fields, Map<String, Integer> files) {}

    public static final String API = "/api/gfinance/v1/";
    private static final List<String> KINDS = List.of("Life", "Deposit", "Investment", "Pension",
            "Nonlife", "Loan", "Leasing", "Once_Deposit", "Once_Investment", "Once_Other");
    private static final List<String> INTERNAL = List.of("password", "Login", "step", "smsCode", "owner");
    private static final DateTimeFormatter DATA_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Everything received, in order (cleared by reset). */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Accepted services/send requests: the sent fields plus dbUserId. */
    public final List<Map<String, String>> serviceRequests = new CopyOnWriteArrayList<>();
    /** E-mails the server "sent" (lost password): to, subject, text. */
    public final List<Map<String, String>> outbox = new CopyOnWriteArrayList<>();

    private record Session(JsonObject user, boolean temp, boolean expired) {}

    /** A refused request: answered with this status and the message as "error". */
    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    /** PKCS12 key store with the server's key pair and self-signed certificate, made by keytool at the
     *  first start; the device side (the tests' host part) trusts it as its trust store. */
    public static final Path KEYSTORE = Path.of(System.getProperty("backend.keystore", "target/backend-stub.p12"));
    public static final String KEYSTORE_PASSWORD = "backend";

    private final HttpsServer server;
    private JsonObject data;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, String> images = new HashMap<>(); // placeholder path -> colour
    private final Map<Integer, String> pushTokens = new HashMap<>();
    private int nextCardId, avatarCount;

    private BackendStub(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        // a connection that never sends a request line (e.g. a client that gave up in the handshake) must not stall the others
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        reset();
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static BackendStub start(int port) {
        try {
            return new BackendStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The server's TLS context over KEYSTORE, which keytool makes first where it is missing. */
    private static SSLContext sslContext() throws IOException {
        try {
            if (!Files.exists(KEYSTORE)) {
                if (KEYSTORE.getParent() != null) Files.createDirectories(KEYSTORE.getParent());
                Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                        "-keystore", KEYSTORE.toString(), "-storepass", KEYSTORE_PASSWORD)
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), UTF_8);
                if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) { ks.load(in, KEYSTORE_PASSWORD.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException("TLS set-up", e);
        }
    }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public void stop() { server.stop(0); }

    /** Reloads data.json and forgets all state and recorded requests. */
    public synchronized void reset() {
        try {
            data = JsonParser.parseString(Files.readString(
                    Path.of(System.getProperty("backend.data", "stubs/backend/data.json")), UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sessions.clear(); avatars.clear(); pushTokens.clear(); images.clear();
        requests.clear(); serviceRequests.clear(); outbox.clear();
        avatarCount = 0;
        for (JsonObject s : list("sessions"))
            sessions.put(str(s, "token"), new Session(user(str(s, "login")), false,
                    s.has("expired") && s.get("expired").getAsBoolean()));
        nextCardId = list("cards").stream().mapToInt(c -> c.get("user_card_id").getAsInt()).max().orElse(0) + 1;
        for (JsonObject t : list("cardTypes"))
            images.put("data/globalfinance/cards/" + t.get("user_card_type_id").getAsInt() + ".png", str(t, "color"));
        for (JsonObject p : list("pages")) images.put(str(p, "page_image_url"), str(p, "page_color"));
        for (JsonObject f : list("forms")) images.put(str(f, "form_icon"), "#C62828");
        for (JsonObject o : list("offices")) images.put(str(o, "Image"), "#37474F");
        for (JsonObject n : list("news")) {
            images.put(str(n, "Image"), "#1565C0");
            for (JsonElement g : n.getAsJsonArray("Gallery")) images.put(str(g.getAsJsonObject(), "path"), "#2E7D32");
        }
        images.remove("");
    }

    /** The live data (users, cards, currentVersion, apps…): tests may change it between requests. */
    public synchronized JsonObject data() { return data; }

    /** The recorded requests whose path ends with the given one, e.g. "user/save_token". */
    public List<Request> requests(String pathEnd) {
        return requests.stream().filter(r -> r.path().endsWith(pathEnd)).toList();
    }

    /** The push token stored for a user id, or null. */
    public synchronized String pushToken(int dbUserId) { return pushTokens.get(dbUserId); }

    /** An uploaded avatar's bytes, or null. */
    public synchronized byte[] avatar(String name) { return avatars.get(name); }

    /** The session token of a regular user (as user/auth would give it), without a request. */
    public synchronized String sessionToken(String login) {
        JsonObject u = user(login);
        if (u == null || !str(u, "step").isEmpty()) throw new IllegalArgumentException(login);
        return token(u, false);
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in running at " + stub.url() + " (Ctrl+C stops it)");
    }

    // ---------------------------------------------------------------- request handling

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> fields = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), fields);
            String type = headers.getOrDefault("content-type", "");
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, UTF_8), fields);
            else if (type.startsWith("multipart/")) parseMultipart(body, type, fields, files);
            Map<String, Integer> sizes = new LinkedHashMap<>();
            files.forEach((k, v) -> sizes.put(k, v.length));
            requests.add(new Request(ex.getRequestMethod(), path, headers, fields, sizes));
            try {
                if (path.startsWith(API)) send(ex, 200, api(path.substring(API.length()), headers, fields, files));
                else serveFile(ex, path, fields);
            } catch (Fail f) {
                JsonObject o = new JsonObject();
                o.addProperty("result", false);
                o.addProperty("error", f.getMessage());
                send(ex, f.code, o);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(ex, 500, GSON.toJsonTree(Map.of("result", false, "error", "Chyba servera: " + e)));
            }
        }
    }

    private JsonObject api(String op, Map<String, String> h, Map<String, String> f, Map<String, byte[]> files) {
        switch (op) {
            case "user/auth": return auth(f.getOrDefault("email", "").trim(), f.getOrDefault("password", ""));
            case "settings/need_update":
                return ok(new JsonPrimitive(num(f, "local_version") < data.get("currentVersion").getAsInt()));
            case "cards/list_types": {
                JsonArray a = new JsonArray();
                list("cardTypes").stream().filter(t -> "1".equals(str(t, "user_card_type_enabled")))
                        .forEach(t -> a.add(strip(t, "color")));
                return ok(a);
            }
            case "offices/list": {
                JsonArray a = new JsonArray();
                for (JsonObject o : list("offices")) a.add(absolute(o.deepCopy(), "Image"));
                return ok(a);
            }
            case "page/list": return ok(data.get("pages").deepCopy());
            case "services/list": return ok(data.get("services").deepCopy());
            case "news/list": return ok(news());
            case "forms/list": {
                JsonArray a = new JsonArray();
                for (JsonObject fo : list("forms")) {
                    JsonObject o = strip(fo, "slug");
                    o.addProperty("form_url", url() + "formularint/" + str(fo, "slug") + "/");
                    o.add("childs", new JsonArray());
                    a.add(o);
                }
                return ok(a);
            }
            case "user/lost_password": return lostPassword(f.getOrDefault("login", "").trim(), f.getOrDefault("email", "").trim());
            case "user/enter_sms_code": {
                JsonObject u = firstLoginUser(h, "confirm_SMS_code");
                if (!str(u, "smsCode").equals(f.getOrDefault("sms_code", "").trim()))
                    throw new Fail(400, "Nesprávny SMS kód.");
                u.addProperty("step", "accept_condition");
                return ok("SMS kód bol overený.");
            }
            case "user/conditions": {
                JsonObject d = strip(firstLoginUser(h, null));
                d.addProperty("Conditions", str(data, "conditions"));
                return ok(d);
            }
            case "user/accept_conditions":
                firstLoginUser(h, "accept_condition").addProperty("step", "change_credentials");
                return ok("Podmienky boli prijaté.");
            case "user/first_change": return firstChange(firstLoginUser(h, "change_credentials"),
                    f.getOrDefault("login", "").trim(), f.getOrDefault("password", ""));
            default: break;
        }
        String token = h.getOrDefault("authorization", "").replaceFirst("^Bearer\\s*", "").trim();
        JsonObject u = sessionUser(token);
        int uid = u.get("dbUserId").getAsInt();
        switch (op) {
            case "user/info": {
                JsonObject r = ok(strip(u));
                r.addProperty("token", token);
                return r;
            }
            case "user/portfolio": return portfolio(u);
            case "contracts/list": {
                JsonArray groups = new JsonArray();
                for (JsonObject g : list("productGroups")) {
                    JsonArray childs = new JsonArray();
                    contracts(uid).filter(c -> str(c, "group").equals(str(g, "group")))
                            .forEach(c -> childs.add(strip(c, "group", "kind", "amount", "note")));
                    if (childs.size() == 0) continue;
                    JsonObject o = g.deepCopy();
                    o.add("childs", childs);
                    groups.add(o);
                }
                return ok(groups);
            }
            case "contracts/detail": {
                JsonObject c = contracts(uid).filter(x -> str(x, "ContractID").equals(f.get("ContractID")))
                        .findFirst().orElseThrow(() -> new Fail(404, "Zmluva nebola nájdená."));
                JsonObject d = new JsonObject();
                d.addProperty("HTML", String.format("<h2>%s</h2><p><b>Číslo zmluvy:</b> %s<br><b>Spoločnosť:</b> %s"
                        + "<br><b>Číslo návrhu:</b> %s<br><b>%s:</b> %s €</p><p>%s</p>", str(c, "Product"),
                        str(c, "Number"), str(c, "Company"), str(c, "Proposal"),
                        str(c, "kind").startsWith("Once_") ? "Jednorazový vklad" : "Mesačná platba",
                        str(c, "amount").replace('.', ','), str(c, "note")));
                return ok(d);
            }
            case "cards/list": {
                JsonArray a = new JsonArray();
                cards(uid).forEach(c -> {
                    JsonObject o = strip(c);
                    o.addProperty("user_card_delete", 0);
                    a.add(o);
                });
                return ok(a);
            }
            case "cards/synchronize_card": return synchronizeCard(uid, f);
            case "user/upload": return upload(u, f, files.get("picture"));
            case "services/send": {
                int id = num(f, "id");
                if (list("services").stream().noneMatch(s -> s.get("id").getAsInt() == id))
                    throw new Fail(404, "Neznáma služba.");
                for (String k : List.of("email", "surname", "phone", "note"))
                    if (f.getOrDefault(k, "").isBlank()) throw new Fail(400, "Pole " + k + " je povinné.");
                if (!f.get("email").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    throw new Fail(400, "Neplatná e-mailová adresa.");
                Map<String, String> rec = new LinkedHashMap<>(f);
                rec.put("dbUserId", String.valueOf(uid));
                serviceRequests.add(rec);
                return ok("Požiadavka č. " + serviceRequests.size() + " bola prijatá.");
            }
            case "user/save_token": {
                if (num(f, "idUser") != uid) throw new Fail(403, "Token možno uložiť len prihlásenému používateľovi.");
                String push = f.getOrDefault("token", "").trim();
                if (push.isEmpty()) throw new Fail(400, "Chýba token.");
                pushTokens.put(uid, push);
                return ok("");
            }
            default: throw new Fail(404, "Neznáma požiadavka: " + op);
        }
    }

    // ---------------------------------------------------------------- users and sessions

    private JsonObject auth(String login, String password) {
        JsonObject u = users().filter(x -> (login.equalsIgnoreCase(str(x, "Login")) || login.equalsIgnoreCase(str(x, "Email")))
                && password.equals(str(x, "password"))).findFirst()
                .orElseThrow(() -> new Fail(401, "Nesprávne prihlasovacie meno alebo heslo."));
        String step = str(u, "step");
        JsonObject r = new JsonObject(), d;
        r.addProperty("result", true);
        if (!step.isEmpty()) {
            d = new JsonObject();
            d.addProperty("Name", str(u, "Name"));
            d.addProperty("Surname", str(u, "Surname"));
            d.addProperty("FirstLogin", true);
            d.addProperty("ClientStatus", step);
            d.addProperty("LoginSuccessful", false);
            r.addProperty("token", token(u, true));
        } else {
            u.addProperty("dbLastLogin", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            String token = token(u, false);
            d = strip(u);
            // Login and password go back as the client keeps them for its automatic re-login.
            d.addProperty("Login", str(u, "Login"));
            d.addProperty("password", password);
            d.addProperty("token", token);
            d.addProperty("FirstLogin", false);
            d.addProperty("LoginSuccessful", true);
            r.addProperty("token", token);
        }
        r.add("data", d);
        return r;
    }

    /** The user's live session token of this kind, or a new one. */
    private String token(JsonObject user, boolean temp) {
        for (Map.Entry<String, Session> e : sessions.entrySet())
            if (e.getValue().user == user && e.getValue().temp == temp && !e.getValue().expired) return e.getKey();
        String token = (temp ? "tmp-" : "") + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, new Session(user, temp, false));
        return token;
    }

    private JsonObject sessionUser(String token) {
        if (token.isEmpty()) throw new Fail(401, "Chýba prihlasovací token.");
        Session s = sessions.get(token);
        if (s == null || s.temp) throw new Fail(401, "Neplatný prihlasovací token.");
        if (s.expired) throw new Fail(401, "Platnosť prihlásenia vypršala, prihláste sa znova.");
        return s.user;
    }

    /** The user of the first-login token in "tempauthorization"; step, if given, must be the current one. */
    private JsonObject firstLoginUser(Map<String, String> h, String step) {
        Session s = sessions.get(h.getOrDefault("tempauthorization", ""));
        if (s == null || !s.temp) throw new Fail(401, "Neplatný token prvého prihlásenia.");
        String current = str(s.user, "step");
        if (current.isEmpty()) throw new Fail(409, "Prvé prihlásenie už bolo dokončené.");
        if (step != null && !step.equals(current)) throw new Fail(409, "Tento krok teraz nie je na rade (" + current + ").");
        return s.user;
    }

    private JsonObject firstChange(JsonObject u, String login, String password) {
        if (login.isEmpty() || password.length() < 6)
            throw new Fail(400, "Zadajte prihlasovacie meno a heslo s aspoň 6 znakmi.");
        if (users().anyMatch(x -> x != u && (login.equalsIgnoreCase(str(x, "Login")) || login.equalsIgnoreCase(str(x, "Email")))))
            throw new Fail(409, "Prihlasovacie meno je už obsadené.");
        u.addProperty("Login", login);
        u.addProperty("password", password);
        u.remove("step");
        u.remove("smsCode");
        sessions.values().removeIf(s -> s.user == u && s.temp);
        return ok("Prihlasovacie údaje boli nastavené.");
    }

    private JsonObject lostPassword(String login, String email) {
        List<JsonObject> found = users().filter(x -> login.equalsIgnoreCase(str(x, "Login"))
                && email.equalsIgnoreCase(str(x, "Email"))).toList();
        if (found.size() != 1) throw new Fail(404, "Používateľ s týmto prihlasovacím menom a e-mailom neexistuje.");
        String password = UUID.randomUUID().toString().substring(0, 8);
        found.get(0).addProperty("password", password);
        outbox.add(Map.of("to", str(found.get(0), "Email"), "subject", "Obnovenie hesla",
                "text", "Vaše nové heslo do aplikácie Global Finance: " + password));
        return ok("Nové heslo sme poslali na " + str(found.get(0), "Email") + ".");
    }

    // ---------------------------------------------------------------- portfolio, cards, avatar, news

    private JsonObject portfolio(JsonObject u) {
        JsonObject p = new JsonObject();
        for (String kind : KINDS)
            p.addProperty(kind, contracts(u.get("dbUserId").getAsInt()).filter(c -> kind.equals(str(c, "kind")))
                    .map(c -> new BigDecimal(str(c, "amount"))).reduce(BigDecimal.ZERO, BigDecimal::add)
                    .setScale(2, RoundingMode.HALF_UP).toPlainString());
        p.add("user", strip(u));
        JsonObject r = ok(p);
        r.add("user", strip(u));
        r.addProperty("ClientID", str(u, "ClientID"));
        return r;
    }

    private JsonObject synchronizeCard(int uid, Map<String, String> f) {
        int id = num(f, "user_card_id");
        JsonObject card = id == 0 ? null : cards(uid).filter(c -> c.get("user_card_id").getAsInt() == id)
                .findFirst().orElseThrow(() -> new Fail(404, "Karta neexistuje."));
        if (num(f, "user_card_delete") == 1) {
            if (card == null) throw new Fail(400, "Novú kartu nemožno zmazať.");
            data.getAsJsonArray("cards").remove(card);
        } else {
            int type = num(f, "user_card_id_card_type");
            if (list("cardTypes").stream().noneMatch(t -> t.get("user_card_type_id").getAsInt() == type))
                throw new Fail(400, "Neznámy typ karty.");
            if (f.getOrDefault("user_card_title", "").isEmpty() || f.getOrDefault("user_card_code", "").isEmpty())
                throw new Fail(400, "Chýba názov alebo kód karty.");
            if (card == null) {
                card = new JsonObject();
                card.addProperty("owner", uid);
                card.addProperty("user_card_id", nextCardId++);
                data.getAsJsonArray("cards").add(card);
            }
            card.addProperty("user_card_id_card_type", type);
            for (String k : List.of("user_card_title", "user_card_code", "user_card_note", "user_card_picture"))
                card.addProperty(k, f.getOrDefault(k, ""));
        }
        JsonObject r = new JsonObject();
        r.addProperty("result", true);
        r.addProperty("idCard", card.get("user_card_id").getAsInt());
        return r;
    }

    private JsonObject upload(JsonObject u, Map<String, String> f, byte[] picture) {
        int uid = u.get("dbUserId").getAsInt();
        if (num(f, "dbUserId") != uid) throw new Fail(403, "Obrázok možno nahrať len do vlastného profilu.");
        try {
            if (picture == null || ImageIO.read(new ByteArrayInputStream(picture)) == null)
                throw new Fail(400, "Chýba obrázok alebo ho nemožno prečítať.");
        } catch (IOException e) {
            throw new Fail(400, "Obrázok nemožno prečítať.");
        }
        String name = "u" + uid + "-" + (++avatarCount) + (picture[0] == (byte) 0x89 ? ".png" : ".jpg");
        avatars.put(name, picture);
        u.addProperty("dbUserAvatar", name);
        return ok(name);
    }

    private JsonArray news() {
        JsonArray a = new JsonArray();
        list("news").stream().sorted((x, y) -> str(y, "Published").compareTo(str(x, "Published"))).forEach(n -> {
            JsonObject o = strip(n, "Published", "Gallery");
            absolute(o, "Image");
            o.addProperty("PublishedFormatted", LocalDateTime.parse(str(n, "Published"), DATA_TIME).format(APP_TIME));
            JsonArray gallery = new JsonArray();
            for (JsonElement g : n.getAsJsonArray("Gallery")) gallery.add(absolute(g.getAsJsonObject().deepCopy(), "path"));
            o.add("Gallery", gallery);
            a.add(o);
        });
        return a;
    }

    // ---------------------------------------------------------------- files and pages

    private void serveFile(HttpExchange ex, String path, Map<String, String> f) throws IOException {
        String rel = path.substring(1);
        if (rel.equals("und_const/apps.json")) {
            send(ex, 200, data.get("apps"));
        } else if (rel.startsWith("data/globalfinance/avatar/") && avatars.containsKey(rel.substring(26))) {
            byte[] b = avatars.get(rel.substring(26));
            send(ex, 200, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
        } else if (images.containsKey(rel)) {
            send(ex, 200, "image/png", png(images.get(rel)));
        } else if (rel.equals("policy/form_popup_gf")) {
            send(ex, 200, "text/html; charset=utf-8", html("Ochrana osobných údajov", str(data, "privacy")));
        } else if (rel.startsWith("formularint/")) {
            String[] parts = rel.substring(12).split("/", 2);
            JsonObject form = list("forms").stream().filter(x -> str(x, "slug").equals(parts[0])).findFirst()
                    .orElseThrow(() -> new Fail(404, "Formulár neexistuje."));
            String name = str(form, "form_name").replace("|", " ");
            if (parts.length > 1 && parts[1].equals("tlacivo.txt")) {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"tlacivo.txt\"");
                send(ex, 200, "text/plain; charset=utf-8", ("Tlačivo: " + name + "\n").getBytes(UTF_8));
            } else if (parts.length > 1 && !parts[1].isEmpty()) {
                throw new Fail(404, "Nenájdené: " + path);
            } else {
                String client = users().filter(u -> str(u, "ClientID").equals(f.getOrDefault("icltoken", "")))
                        .map(u -> "<p>Klient: " + str(u, "Name") + " " + str(u, "Surname") + "</p>").findFirst()
                        .orElse("<p>Nový klient</p>");
                String body = ex.getRequestMethod().equals("POST") ? "<p>Ďakujeme, formulár bol odoslaný.</p>"
                        : client + "<form method=\"post\"><input name=\"meno\" placeholder=\"Meno\">"
                        + "<button type=\"submit\">Odoslať</button></form><a href=\"tlacivo.txt\">Stiahnuť tlačivo</a>";
                send(ex, 200, "text/html; charset=utf-8", html(name, body));
            }
        } else {
            throw new Fail(404, "Nenájdené: " + path);
        }
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>").getBytes(UTF_8);
    }

    /** A small solid-colour PNG. */
    private static byte[] png(String colour) throws IOException {
        BufferedImage img = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(colour).getRGB();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        o.add("data", data);
        return o;
    }

    /** A GeneralResponse-shaped success: data is a text. */
    private static JsonObject ok(String message) {
        JsonObject o = ok(new JsonPrimitive(message));
        o.addProperty("error", "");
        return o;
    }

    private Stream<JsonObject> users() { return list("users").stream(); }

    private JsonObject user(String login) {
        return users().filter(u -> str(u, "Login").equalsIgnoreCase(login)).findFirst().orElse(null);
    }

    private Stream<JsonObject> contracts(int uid) {
        return list("contracts").stream().filter(c -> c.get("owner").getAsInt() == uid);
    }

    private Stream<JsonObject> cards(int uid) {
        return list("cards").stream().filter(c -> c.get("owner").getAsInt() == uid);
    }

    private List<JsonObject> list(String key) {
        JsonArray a = data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
        return StreamSupport.stream(a.spliterator(), false).map(JsonElement::getAsJsonObject).toList();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(Map<String, String> f, String key) {
        try {
            return Integer.parseInt(f.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "Chybný parameter " + key + ".");
        }
    }

    /** A copy without the server-only keys and the given ones. */
    private static JsonObject strip(JsonObject o, String... more) {
        JsonObject c = o.deepCopy();
        INTERNAL.forEach(c::remove);
        for (String k : more) c.remove(k);
        return c;
    }

    /** Turns a relative image path under key into a full URL of this server (empty stays empty). */
    private JsonObject absolute(JsonObject o, String key) {
        if (!str(o, key).isEmpty()) o.addProperty(key, url() + str(o, key));
        return o;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) into.put(URLDecoder.decode(pair, UTF_8), "");
            else into.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    /** Splits a multipart/form-data body: text parts into fields, parts with a filename into files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) throw new Fail(400, "Chýba hranica multipart.");
        // ISO-8859-1 maps bytes 1:1 to chars, so binary parts survive the string split.
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String head = part.substring(0, end), content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            if (!n.find()) continue;
            byte[] bytes = content.getBytes(ISO_8859_1);
            if (head.contains("filename=")) files.put(n.group(1), bytes);
            else fields.put(n.group(1), new String(bytes, UTF_8));
        }
    }
}
