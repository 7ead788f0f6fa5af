// Stand-in for the app's backend (accounts, sessions, linked locks, settings, positions, firmware
// files and the live-tracking socket): a small working server on 127.0.0.1 that keeps all state in
// memory. HTTP on url(); the live-tracking WebSocket on the next port (see LiveTrackingClient).
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the app's account, lock, position and firmware requests from memory on loopback, and
 * pushes live-tracking frames over a WebSocket bound to the port after the HTTP one. Every HTTP
 * request passes through handle, which holds the instance lock while it routes on method and path;
 * the socket thread reaches the same maps only through the synchronized userOfCookie and
 * openingFrame. A session is a random cookie id mapped to its account; sign-in and token refresh
 * create one, and each lock or position call resolves the account from it and checks that the
 * named device belongs to it. Refusals carry a status and German and English texts, and other
 * runtime failures answer 500. start must have returned before url or stop is used, since both
 * read the bound server.
 */
public class BackendServer {

    private static final String COOKIE_NAME = "session";
    /**
     * Position times are written as UTC with a fixed +0000 text, e.g.
     * 2024-03-15T10:30:00.000+0000; history reads back only the first 19 characters.
     */
    private static final DateTimeFormatter POSITION_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+0000'");
    /**
     * Expiry dates get a literal Z and are formatted from a UTC time, e.g.
     * 2025-03-15T10:30:00.000Z.
     */
    private static final DateTimeFormatter EXPIRY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * One account: token is made once in newUser and is what GET /session exchanges for a new
     * session; accounts start inactive unless made by addUser.
     */
    private static class User {
        long id;
        String email, password, token;
        boolean active;
    }

    /**
     * A linked lock: data is the JSON returned to the app and merged from its requests, positions
     * keep upload order, and lastSeen stays null until the first upload and decides online status.
     */
    private static class Device {
        long id;
        User owner;
        JsonObject data = new JsonObject();
        List<JsonObject> positions = new ArrayList<>();
        Instant lastSeen;
    }

    /**
     * Ends a request with status and a two-language message: de is the German text, the English
     * one is the exception message, and handle turns both into the error body.
     */
    private static class Refused extends RuntimeException {
        final int status;
        final String de;

        Refused(int status, String de, String en) {
            super(en);
            this.status = status;
            this.de = de;
        }
    }

    /**
     * Keyed by lower-cased mail, so sign-up, sign-in and the mail lookups ignore case.
     */
    private final Map<String, User> users = new HashMap<>();
    /**
     * Cookie id to account; an entry is removed only by DELETE /session.
     */
    private final Map<String, User> sessions = new HashMap<>();
    /**
     * Insertion-ordered, so device lists and opening frames follow link order.
     */
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * One counter for both accounts and devices, so an id is never given to both.
     */
    private long nextId = 1;
    private HttpServer http;
    private Socket socket;
    private Path firmwareDir;

    /**
     * Binds and starts both servers and writes the firmware folder before returning.
     */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.open(port);
        return server;
    }

    /**
     * The optional first argument is the HTTP port, 8080 by default; live tracking listens one
     * port above.
     */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in: " + server.url() + " (live tracking: ws://127.0.0.1:" + (server.port() + 1) + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * Stops HTTP at once and gives the socket up to a second; the reversed walk puts files before
     * their folders so each folder is empty when deleted. An interrupt is restored rather than
     * thrown.
     */
    public void stop() {
        http.stop(0);
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try (Stream<Path> files = Files.walk(firmwareDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    /** Adds an account that is already activated. */
    public synchronized void addUser(String email, String password) {
        // newUser replaces any account stored under the same lower-cased mail.
        User user = newUser(email, password);
        user.active = true;
    }

    private int port() {
        return http.getAddress().getPort();
    }

    // The socket listens on the port after the HTTP port; with port 0 a free pair is searched.
    private void open(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Each attempt binds HTTP, then only probes the next port and closes the probe again; with
        // port 0 a failed probe frees the HTTP port and retries, giving up after the 22nd attempt,
        // while a fixed port fails at once.
        for (int attempt = 0; ; attempt++) {
            http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            try (ServerSocket probe = new ServerSocket(port() + 1, 1, loopback)) {
                break;
            } catch (IOException e) {
                http.stop(0);
                if (port != 0 || attempt > 20) throw e;
            }
        }
        http.createContext("/", this::handle);
        http.start();
        socket = new Socket(new InetSocketAddress(loopback, port() + 1));
        socket.setReuseAddr(true);
        socket.start();
        try {
            // The latch is released by onStart or by onError; a failure reported by onError fails
            // start instead of leaving the socket silently unbound.
            if (!socket.started.await(10, TimeUnit.SECONDS) || socket.failure != null) {
                throw new IOException("live-tracking socket did not start", socket.failure);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // Runs only once the port is known, because every download URL embeds url().
        writeFirmware();
    }

    /**
     * Synchronized, so requests never interleave and the maps need no other guard; the socket
     * thread's readers lock the same instance.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        // The debug URL of the key upload has no /api segment; both forms are served.
        if (path.startsWith("/api/")) path = path.substring(4);
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        try {
            // Routing key is method and path, e.g. POST /api/users becomes POST /users.
            String request = ex.getRequestMethod() + " " + path;
            switch (request) {
                case "POST /users": signUp(ex, JsonParser.parseString(body).getAsJsonObject()); break;
                case "POST /users/activate": send(ex, 200, activate(userByMail(query.get("email")))); break;
                // Only checks that the mail is known, with 404 otherwise; nothing is sent.
                case "GET /users/password": userByMail(query.get("email")); send(ex, 200, "{}"); break;
                case "POST /session": signIn(ex, form(body)); break;
                case "GET /session": refreshSession(ex, query.get("token")); break;
                // sessionId refuses with 401 when the cookie names no session, so a second logout
                // with the same cookie fails.
                case "DELETE /session": sessions.remove(sessionId(ex)); send(ex, 200, "{}"); break;
                case "POST /permissions/ilockit": link(ex, user(ex), JsonParser.parseString(body).getAsJsonObject()); break;
                // device checks ownership before removal; afterwards the lock can be linked again
                // by any account.
                case "DELETE /permissions/ilockit": devices.remove(device(user(ex), query.get("deviceId")).id); send(ex, 200, "{}"); break;
                case "GET /devices": listDevices(ex, user(ex), query.get("id")); break;
                case "PUT /devices/sync": sync(ex, user(ex), JsonParser.parseString(body).getAsJsonObject()); break;
                case "GET /positions": history(ex, device(user(ex), query.get("deviceId")), query.get("from"), query.get("to")); break;
                case "POST /positions": upload(ex, user(ex), JsonParser.parseString(body).getAsJsonArray()); break;
                default:
                    // Any other GET is a file under the firmware folder with the leading slash
                    // dropped, e.g. /data.json or /firmware/35/bootloader.zip; paths containing ..
                    // are refused.
                    if (ex.getRequestMethod().equals("GET") && !path.contains("..")) {
                        serveFile(ex, firmwareDir.resolve(path.substring(1)));
                    } else {
                        throw new Refused(404, "Nicht gefunden.", "Not found.");
                    }
            }
        } catch (Refused r) {
            send(ex, r.status, error(r.de, r.getMessage()));
        } catch (RuntimeException e) {
            send(ex, 500, error("Interner Serverfehler.", "Internal server error."));
        }
    }

    /**
     * Keys are matched by part of their name, so a body such as {"eMail":…,"password":…} is
     * accepted; the new account stays inactive until activated.
     */
    private void signUp(HttpExchange ex, JsonObject body) throws IOException {
        String email = field(body, "mail");
        String password = field(body, "pass");
        if (email == null || password == null) {
            throw new Refused(400, "E-Mail und Passwort sind erforderlich.", "E-mail and password are required.");
        }
        if (users.containsKey(email.toLowerCase())) {
            throw new Refused(409, "Diese E-Mail-Adresse ist bereits registriert.", "This e-mail address is already registered.");
        }
        send(ex, 200, describe(newUser(email, password)).toString());
    }

    // There is no mail: asking for the activation mail activates the account.
    private String activate(User user) {
        user.active = true;
        return describe(user).toString();
    }

    private void signIn(HttpExchange ex, Map<String, String> form) throws IOException {
        // A missing email becomes the text null and normally finds no account, giving the same 401
        // as a wrong password.
        User user = users.get(String.valueOf(form.get("email")).toLowerCase());
        if (user == null || !user.password.equals(form.get("password"))) {
            throw new Refused(401, "E-Mail-Adresse oder Passwort ist falsch.", "Wrong e-mail address or password.");
        }
        // Checked after the password, so the inactive state is reported only to someone who knows
        // it.
        if (!user.active) {
            throw new Refused(403, "Bitte aktivieren Sie zuerst Ihr Konto.", "Please activate your account first.");
        }
        newSession(ex, user);
    }

    /**
     * The token never changes, so it can be exchanged repeatedly; each exchange adds a session and
     * keeps the old ones. A null token matches no account.
     */
    private void refreshSession(HttpExchange ex, String token) throws IOException {
        for (User user : users.values()) {
            if (user.token.equals(token) && user.active) {
                newSession(ex, user);
                return;
            }
        }
        throw new Refused(401, "Ungültiges Token.", "Invalid token.");
    }

    /**
     * The cookie id is a fresh 32-hex-character value; the answer also carries the account's
     * lasting token.
     */
    private void newSession(HttpExchange ex, User user) throws IOException {
        String id = randomHex();
        sessions.put(id, user);
        ex.getResponseHeaders().set("Set-Cookie", COOKIE_NAME + "=" + id + "; Path=/; HttpOnly");
        JsonObject answer = describe(user);
        answer.addProperty("token", user.token);
        answer.addProperty("devUser", false);
        send(ex, 200, answer.toString());
    }

    /**
     * Linking a lock the same account already holds merges the body into it again and returns it;
     * a lock held by another account gives 409.
     */
    private void link(HttpExchange ex, User user, JsonObject body) throws IOException {
        String uniqueId = field(body, "uniqueId");
        if (uniqueId == null) throw new Refused(400, "Die Geräte-ID fehlt.", "The device id is missing.");
        Device device = null;
        for (Device d : devices.values()) {
            if (uniqueId.equals(field(d.data, "uniqueId"))) device = d;
        }
        if (device != null && device.owner != user) {
            throw new Refused(409, "Dieses Schloss ist bereits mit einem anderen Konto verbunden.", "This lock is already linked to another account.");
        }
        if (device == null) {
            device = new Device();
            device.id = nextId++;
            device.owner = user;
            device.data.addProperty("id", device.id);
            // A new link expires one year from now, in UTC.
            device.data.addProperty("expiryDate", EXPIRY_TIME.format(OffsetDateTime.now(ZoneOffset.UTC).plusYears(1)));
            devices.put(device.id, device);
        }
        merge(device, body);
        send(ex, 200, device.data.toString());
    }

    /**
     * id filters by device id compared as text, so id=7 returns at most one lock; without it, all
     * of the account's locks are listed.
     */
    private void listDevices(HttpExchange ex, User user, String id) throws IOException {
        JsonArray list = new JsonArray();
        for (Device d : devices.values()) {
            if (d.owner == user && (id == null || String.valueOf(d.id).equals(id))) list.add(d.data);
        }
        send(ex, 200, list.toString());
    }

    private void sync(HttpExchange ex, User user, JsonObject body) throws IOException {
        // field takes the first primitive member whose name contains deviceId; device gives 404
        // for an unknown or foreign id.
        Device device = device(user, field(body, "deviceId"));
        merge(device, body);
        send(ex, 200, device.data.toString());
    }

    /**
     * Copies every member except deviceId and id, so the server's id survives and newer values
     * overwrite older ones.
     */
    private void merge(Device device, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!e.getKey().equals("deviceId") && !e.getKey().equals("id")) device.data.add(e.getKey(), e.getValue());
        }
    }

    // Dates as the app sends them (2024-03-15T10:30Z); a missing bound arrives as "null".
    private void history(HttpExchange ex, Device device, String from, String to) throws IOException {
        Instant start = from == null || from.equals("null") ? Instant.MIN : OffsetDateTime.parse(from).toInstant();
        Instant end = to == null || to.equals("null") ? Instant.MAX : OffsetDateTime.parse(to).toInstant();
        JsonArray list = new JsonArray();
        for (JsonObject p : device.positions) {
            // Only date and time are read back, as UTC, so milliseconds drop: a position at
            // 10:30:00.500 counts as 10:30:00 and still falls inside an end of 10:30Z. Both bounds
            // are inclusive.
            Instant time = LocalDateTime.parse(p.get("deviceTime").getAsString().substring(0, 19)).toInstant(ZoneOffset.UTC);
            if (!time.isBefore(start) && !time.isAfter(end)) list.add(p);
        }
        send(ex, 200, list.toString());
    }

    /**
     * Every deviceId is resolved before anything is stored, so one unknown or foreign id refuses
     * the whole batch with 404.
     */
    private void upload(HttpExchange ex, User user, JsonArray body) throws IOException {
        List<Device> targets = new ArrayList<>();
        for (JsonElement e : body) targets.add(device(user, field(e.getAsJsonObject(), "deviceId")));
        JsonArray stored = new JsonArray();
        for (int i = 0; i < body.size(); i++) {
            JsonObject in = body.get(i).getAsJsonObject();
            Device device = targets.get(i);
            String time = field(in, "deviceTime");
            JsonObject p = new JsonObject();
            p.addProperty("deviceId", device.id);
            p.addProperty("latitude", in.get("latitude").getAsDouble());
            p.addProperty("longitude", in.get("longitude").getAsDouble());
            // A deviceTime without offset, e.g. 2024-03-15T10:30:00, is stored as
            // 2024-03-15T10:30:00.000+0000; none means now in UTC.
            p.addProperty("deviceTime", POSITION_TIME.format(time == null ? LocalDateTime.now(ZoneOffset.UTC) : LocalDateTime.parse(time)));
            JsonObject attributes = new JsonObject();
            attributes.addProperty("sat", 0);
            p.add("attributes", attributes);
            p.addProperty("protocol", "app");
            device.positions.add(p);
            // Keeps the lock online for five minutes, see status.
            device.lastSeen = Instant.now();
            stored.add(p);
            JsonObject push = new JsonObject();
            push.add("positions", single(p));
            push.add("devices", single(status(device)));
            // Each position goes out in its own frame to every open socket of the account.
            socket.push(user, push.toString());
        }
        send(ex, 200, stored.toString());
    }

    private JsonObject status(Device device) {
        JsonObject s = new JsonObject();
        s.addProperty("id", device.id);
        // Online only if an upload came within the last five minutes; a lock never uploaded to is
        // offline.
        boolean online = device.lastSeen != null && device.lastSeen.isAfter(Instant.now().minus(Duration.ofMinutes(5)));
        s.addProperty("status", online ? "online" : "offline");
        return s;
    }

    /**
     * Called from the socket thread, hence synchronized; the last position is the last uploaded
     * one, not the latest by deviceTime.
     */
    private synchronized String openingFrame(User user) {
        JsonArray states = new JsonArray();
        JsonArray last = new JsonArray();
        for (Device d : devices.values()) {
            if (d.owner != user) continue;
            states.add(status(d));
            if (!d.positions.isEmpty()) last.add(d.positions.get(d.positions.size() - 1));
        }
        JsonObject frame = new JsonObject();
        frame.add("positions", last);
        frame.add("devices", states);
        return frame.toString();
    }

    /**
     * The mail keeps its case but is stored under its lower-cased form, replacing any account
     * already there; the account starts inactive.
     */
    private User newUser(String email, String password) {
        User user = new User();
        user.id = nextId++;
        user.email = email;
        user.password = password;
        user.token = randomHex();
        users.put(email.toLowerCase(), user);
        return user;
    }

    private User userByMail(String email) {
        User user = email == null ? null : users.get(email.toLowerCase());
        if (user == null) throw new Refused(404, "Unbekannte E-Mail-Adresse.", "Unknown e-mail address.");
        return user;
    }

    /**
     * Never null, because sessionId refuses first.
     */
    private User user(HttpExchange ex) {
        return sessions.get(sessionId(ex));
    }

    /**
     * Null when there is no cookie or its session is unknown; called from the socket thread, hence
     * synchronized.
     */
    private synchronized User userOfCookie(String cookie) {
        String id = cookieValue(cookie);
        return id == null ? null : sessions.get(id);
    }

    private String sessionId(HttpExchange ex) {
        String id = cookieValue(ex.getRequestHeaders().getFirst("Cookie"));
        if (id == null || !sessions.containsKey(id)) {
            throw new Refused(401, "Bitte melden Sie sich an.", "Please sign in.");
        }
        return id;
    }

    /**
     * Splits on ; and then on the first =, so "a=1; session=ab=c" gives ab=c; null when the header
     * is absent or has no session part.
     */
    private static String cookieValue(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE_NAME)) return kv[1];
        }
        return null;
    }

    /**
     * A missing or non-numeric id fails to parse, so unknown, foreign and malformed ids all get
     * the same 404.
     */
    private Device device(User user, String id) {
        Device device = null;
        try {
            device = devices.get(Long.parseLong(String.valueOf(id)));
        } catch (NumberFormatException ignored) {
        }
        if (device == null || device.owner != user) {
            throw new Refused(404, "Gerät nicht gefunden.", "Device not found.");
        }
        return device;
    }

    private static JsonObject describe(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("email", user.email);
        o.addProperty("active", user.active);
        return o;
    }

    // First string member whose name contains the given part (sign-up keys come from the app's
    // User class).
    private static String field(JsonObject o, String part) {
        // Gson keeps member order, so in {"email":…,"passwordRepeat":…,"password":…} field(o,
        // "pass") returns the passwordRepeat value.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().toLowerCase().contains(part.toLowerCase()) && e.getValue().isJsonPrimitive()) {
                return e.getValue().getAsString();
            }
        }
        return null;
    }

    private static JsonArray single(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static String error(String de, String en) {
        JsonObject o = new JsonObject();
        o.addProperty("content_DE", de);
        o.addProperty("content_EN", en);
        return o.toString();
    }

    /**
     * A pair without = maps to an empty value; a repeated key keeps its last value.
     */
    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /**
     * 16 random bytes as 32 lowercase hex characters; %02x keeps a leading zero, e.g. byte 10
     * gives 0a.
     */
    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        respond(ex, status, bytes);
    }

    /**
     * The length goes out first, and closing the body stream ends the exchange.
     */
    private static void respond(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A .json file goes out as JSON text, any other file as a zip.
     */
    private static void serveFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) throw new Refused(404, "Nicht gefunden.", "Not found.");
        if (file.toString().endsWith(".json")) {
            send(ex, 200, Files.readString(file));
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            respond(ex, 200, Files.readAllBytes(file));
        }
    }

    // Firmware folder made at start: data.json and one tiny DFU-style zip per file it names.
    private void writeFirmware() throws IOException {
        firmwareDir = Files.createTempDirectory("backend-firmware");
        JsonObject prod = new JsonObject();
        // For example, classic names 21/i_lock_it_fw.zip under the firmware folder.
        prod.add("classic", firmware(21, "i_lock_it_fw.zip", false));
        prod.add("plus_nobond", firmware(35, "i_lock_it_fw_plus.zip", true));
        prod.add("gps", firmware(35, "i_lock_it_no_bond.zip", false));
        JsonObject fobs = new JsonObject();
        fobs.add("version_1", firmware(3, "key_fob_fw.zip", false));
        fobs.add("version_2", firmware(3, "key_fob_fw_ch.zip", false));
        prod.add("key_fob", fobs);
        // dev starts as a deep copy, so removing gps and adding plus leave prod unchanged.
        JsonObject dev = prod.deepCopy();
        dev.remove("gps");
        dev.add("plus", firmware(36, "i_lock_it_fw_plus.zip", true));
        JsonObject data = new JsonObject();
        data.add("ilockit", prod);
        data.add("ilockit_dev", dev);
        Files.writeString(firmwareDir.resolve("data.json"), data.toString());
    }

    /**
     * URLs are absolute, built from url(); an entry with a bootloader also names a bootloader zip
     * and a non-bond zip of the same version.
     */
    private JsonObject firmware(int version, String file, boolean withBootloader) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("firmware_version", String.valueOf(version));
        o.addProperty("download_url", url() + "/firmware/" + zip(file, version));
        if (withBootloader) {
            o.addProperty("download_url_bootloader", url() + "/firmware/" + zip("bootloader.zip", version));
            o.addProperty("download_url_non_bond", url() + "/firmware/" + zip("i_lock_it_no_bond.zip", version));
        }
        JsonObject changelog = new JsonObject();
        changelog.addProperty("ger", "Version " + version + ": Fehlerbehebungen.");
        changelog.addProperty("eng", "Version " + version + ": bug fixes.");
        o.add("changelog", changelog);
        return o;
    }

    // Each version has its own folder, so a file of one version never replaces another's; a file
    // that an entry names again is written once.
    private String zip(String file, int version) throws IOException {
        String name = version + "/" + file;
        Path target = firmwareDir.resolve("firmware").resolve(name);
        if (Files.exists(target)) {
            return name;
        }
        Files.createDirectories(target.getParent());
        // Each zip holds a manifest naming base.bin and base.dat: version 35 of
        // i_lock_it_no_bond.zip becomes 35/i_lock_it_no_bond.zip with the bin text
        // i_lock_it_no_bond 35 and a one-byte dat of 35, shared by gps and plus_nobond.
        String base = file.replace(".zip", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"manifest\":{\"application\":{\"bin_file\":\"" + base + ".bin\",\"dat_file\":\""
                    + base + ".dat\"}}}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(base + ".bin"));
            zip.write((base + " " + version).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(base + ".dat"));
            zip.write(new byte[]{(byte) version});
        }
        Files.write(target, bytes.toByteArray());
        return name;
    }

    // Live tracking: a socket opened with a valid session cookie gets the positions and states of
    // that account's devices, first the current ones, then each uploaded position.
    private class Socket extends WebSocketServer {
        /**
         * Released by onStart, or by onError for a server-level failure, so open does not wait the
         * full ten seconds in either case.
         */
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * Set before the latch is released, so open sees it after await returns.
         */
        volatile Exception failure;

        Socket(InetSocketAddress address) {
            super(address);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            // A handshake without a live session cookie is refused with a policy-validation close.
            if (userOfCookie(request.getFieldValue("Cookie")) == null) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "401 Unauthorized");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            User user = userOfCookie(handshake.getFieldValue("Cookie"));
            // The account is attached so push can find its connections; the first frame carries
            // every lock's state and last position.
            conn.setAttachment(user);
            conn.send(openingFrame(user));
        }

        void push(User user, String frame) {
            for (WebSocket conn : getConnections()) {
                // Matches by account object, so every open socket of one account gets the frame.
                if (conn.getAttachment() == user && conn.isOpen()) conn.send(frame);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // A null connection means the server itself failed, e.g. its port is taken.
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
