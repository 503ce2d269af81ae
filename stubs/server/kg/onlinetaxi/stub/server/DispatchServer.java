package kg.onlinetaxi.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * STAND-IN of the taxi company's dispatch server, for tests and the device console. The real
 * server cannot be had; this is a small working replacement written from the app's callers: the
 * routes the app calls (ApiUrl, ApiService, the AsyncTasks) and the ActionCable-style socket
 * {@code /cable?type=driver&token=…} (AppWebsocket), over in-memory state seeded from the JSON files
 * in {@code stubs/server/data/}, plus the dispatcher's admin routes under {@code /stub/}.
 *
 * <p>It listens on 127.0.0.1: plain HTTP (property {@code stub.server.http.port}, default 80) for the
 * API and the admin routes, and TLS (property {@code stub.server.tls.port}, default 443) for the socket,
 * because the app turns "http" into "wss" on the same host. Both ports serve every route. The TLS
 * certificate is made at start-up; its PKCS12 trust store (password {@code changeit}) is written to
 * {@code stub.server.truststore} (default {@code target/stub-server/truststore.p12}) for the app's JVM.
 * The SMS stand-in: sign-in codes are printed to stdout.
 */
public final class DispatchServer implements AutoCloseable {
    public static final String TRUST_STORE_PASSWORD = "changeit";
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");

    private final State state;
    private final MockWebServer http = new MockWebServer(), tls = new MockWebServer();
    private volatile int outage;

    private DispatchServer(State state) {
        this.state = state;
    }

    /** Starts with the ports from the system properties (defaults 80 and 443). */
    public static DispatchServer start() throws IOException {
        return start(Integer.getInteger("stub.server.http.port", 80), Integer.getInteger("stub.server.tls.port", 443));
    }

    public static DispatchServer start(int httpPort, int tlsPort) throws IOException {
        MOCK_LOG.setLevel(Level.WARNING);
        Path data = Paths.get(System.getProperty("stub.server.data", "stubs/server/data"));
        DispatchServer s = new DispatchServer(new State(data, DispatchServer::log));
        HeldCertificate cert = new HeldCertificate.Builder()
                .commonName(host())
                .addSubjectAlternativeName(host())
                .addSubjectAlternativeName("localhost")
                .duration(365, TimeUnit.DAYS)
                .build();
        writeTrustStore(cert);
        HandshakeCertificates certs = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        s.tls.useHttps(certs.sslSocketFactory(), false);
        for (MockWebServer m : new MockWebServer[]{s.http, s.tls}) {
            m.setProtocols(List.of(Protocol.HTTP_1_1));
            m.setDispatcher(s.new Routes(m));
        }
        InetAddress local = InetAddress.getByName(host());
        s.http.start(local, httpPort);
        s.tls.start(local, tlsPort);
        log("dispatch server stand-in: API " + s.baseUrl() + ", socket wss://" + host() + ":" + s.tlsPort() + "/cable, trust store " + Paths.get(trustStore()).toAbsolutePath());
        return s;
    }

    @Override
    public void close() throws IOException {
        http.shutdown();
        tls.shutdown();
    }

    public int httpPort() {
        return http.getPort();
    }

    public int tlsPort() {
        return tls.getPort();
    }

    /** The address the app's {@code onlinetaxi.server} setting should carry, e.g. "http://127.0.0.1/". */
    public String baseUrl() {
        return "http://" + host() + (httpPort() == 80 ? "" : ":" + httpPort()) + "/";
    }

    /** The loopback address it listens on: system property stub.server.host, by default 127.0.0.1. */
    public static String host() {
        return System.getProperty("stub.server.host", "127.0.0.1");
    }

    /** Path of the PKCS12 trust store written at start (password "changeit"). */
    public static String trustStore() {
        return System.getProperty("stub.server.truststore", "target/stub-server/truststore.p12");
    }

    /** Makes this JVM trust the server's certificate (call after start, before the first TLS client is made). */
    public static void installTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", Paths.get(trustStore()).toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void writeTrustStore(HeldCertificate cert) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("onlinetaxi-dispatch-stub", cert.certificate());
            Path file = Paths.get(trustStore()).toAbsolutePath();
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                ks.store(out, TRUST_STORE_PASSWORD.toCharArray());
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static void log(String line) {
        System.out.println("[dispatch " + LocalTime.now().withNano(0) + "] " + line);
    }

    // ------------------------------------------------------------ accessors for tests

    /** The last sign-in code made for a phone (the SMS stand-in), or null. */
    public String lastSmsCode(String phone) {
        synchronized (state) {
            return state.codes.get(phone);
        }
    }

    /** The driver's status as last set ("12" free, "0" busy, "9" offline), or null for an unknown phone. */
    public String driverStatus(String phone) {
        JsonObject d = driver(phone);
        return d == null ? null : d.get("status").getAsString();
    }

    /** The driver's last reported position {latitude, longitude}, or null if none was reported. */
    public double[] lastLocation(String phone) {
        JsonObject d = driver(phone);
        Double lat = d == null ? null : Json.dbl(d, "location.driver.latitude"), lon = d == null ? null : Json.dbl(d, "location.driver.longitude");
        return lat == null || lon == null ? null : new double[]{lat, lon};
    }

    /** A driver as the admin route shows it (phone, status, balance, order_id, location, …), or null. */
    public JsonObject driver(String phone) {
        synchronized (state) {
            State.Driver d = state.drivers.get(phone);
            return d == null ? null : state.view(d);
        }
    }

    /** An order as the admin route shows it (id, status, driver, address, …), or null. */
    public JsonObject order(long id) {
        synchronized (state) {
            State.Order o = state.orders.get(id);
            return o == null ? null : state.view(o);
        }
    }

    /** Creates an order as the dispatcher does (pushed as action 0 to the connected online drivers); gives its id. */
    public long createOrder(JsonObject order) {
        JsonObject r = state.admin("POST", "orders", order);
        if (!r.get("success").getAsBoolean()) throw new IllegalArgumentException(r.get("data").getAsString());
        return r.getAsJsonObject("order").get("id").getAsLong();
    }

    /** Sets one of the company's app settings (e.g. "version_code") that driver_data answers. */
    public void setAppSetting(String name, int value) {
        synchronized (state) {
            state.app.addProperty(name, value);
        }
    }

    /** Until set back to 0, every API call gets this HTTP status with no body, as from a gateway whose server is down. */
    public void outage(int status) {
        outage = status;
    }

    /** Pushes an action message ({"action_type":…, …}) to one driver's sockets; gives how many got it. */
    public int push(String phone, JsonObject message) {
        return state.push(phone, message);
    }

    /** Runs an admin route, e.g. admin("POST", "orders/1001/assign", {"phone":"0555123456"}); null if no such route. */
    public JsonObject admin(String method, String path, JsonObject body) {
        return state.admin(method, path, body == null ? new JsonObject() : body);
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }));
        log("running; admin routes under " + s.baseUrl() + "stub/ ; Ctrl-C stops");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------ transport

    private final class Routes extends Dispatcher {
        private final MockWebServer server;

        Routes(MockWebServer server) {
            this.server = server;
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                // drop the recorded copies: this server keeps its own state
            }
            HttpUrl url = request.getRequestUrl();
            String path = url == null ? "/" : url.encodedPath();
            try {
                if (path.startsWith("/cable")) return socket(request, url);
                if (path.startsWith("/uploads/drivers/")) return photo(path);
                JsonObject body = body(request);
                Map<String, byte[]> files = new LinkedHashMap<>();
                parts(request, body, files);
                if (url != null) for (String name : url.queryParameterNames()) body.addProperty(name, url.queryParameter(name));
                if (path.startsWith("/stub/")) {
                    JsonObject r = state.admin(request.getMethod(), path.substring(6), body);
                    log("admin " + request.getMethod() + " " + path + (r == null ? " → 404" : ""));
                    return r == null ? json(404, State.fail("Нет такого маршрута")) : json(200, r);
                }
                if (!path.equals("/api/mobile/ordering/orders/get_order_status")) log(request.getMethod() + " " + path);
                return api(path, request.getHeader("Authorization"), body, files);
            } catch (RuntimeException | IOException e) {
                log("error on " + path + ": " + e);
                return json(500, Json.obj("error", "Ошибка сервера: " + e));
            }
        }
    }

    private MockResponse api(String path, String token, JsonObject b, Map<String, byte[]> files) {
        switch (path) {
            case "/api/mobile/driver/registrations/verification_code": return json(200, state.verificationCode(b));
            case "/api/mobile/v1/authentication/authentications/authenticate": return json(200, state.authenticate(b));
            case "/api/mobile/driver/registrations/register": return json(200, state.register(b, files));
            default:
        }
        if (!path.startsWith("/api/")) return json(404, State.fail("Нет такого маршрута"));
        if (outage != 0) return new MockResponse().setResponseCode(outage);
        State.Driver d = state.byToken(token);
        // no "success" key: the 10 s status poll ignores the HTTP code and reads success:false as a cancelled order
        if (d == null) return json(401, Json.obj("error", "Сессия истекла, войдите снова"));
        JsonElement r;
        switch (path) {
            case "/api/mobile/v1/authentication/authentications/driver_data": r = state.driverData(d, b); break;
            case "/api/mobile/doplata/doplatas/load": r = state.doplata(); break;
            case "/api/mobile/v1/gcm_token/tokens/add": r = state.availableOrders(d, b); break;
            case "/api/mobile/ordering/orders/accept": r = state.accept(d, b, false); break;
            case "/api/mobile/ordering/orders/additional": r = state.accept(d, b, true); break;
            case "/api/mobile/driver/recommends/add": r = state.offer(d, b); break;
            case "/api/mobile/ordering/orders/skip": r = state.skip(d, b); break;
            case "/api/mobile/ordering/orders/i_received_order": r = state.received(d, b); break;
            case "/api/mobile/ordering/orders/on_place": r = state.stage(d, b, 3); break;
            case "/api/mobile/ordering/orders/client_on_board": r = state.stage(d, b, 4); break;
            case "/api/mobile/ordering/orders/fake_call": r = state.stage(d, b, 6); break;
            case "/api/mobile/ordering/orders/on_board": r = state.onBoard(d, b); break;
            case "/api/mobile/ordering/orders/complete_order": r = state.complete(d, b); break;
            case "/api/mobile/ordering/orders/get_order_status": r = state.orderStatus(d, b); break;
            case "/api/mobile/driver/statuses/change": r = state.setStatus(d, b); break;
            case "/api/mobile/driver/statuses/offline": r = state.offline(d); break;
            case "/api/mobile/driver/balances/driver_info": r = state.driverInfo(d); break;
            case "/api/mobile/report/reports/balance_history": r = state.balanceHistory(d); break;
            case "/api/mobile/report/reports/order": r = state.orderHistory(d, b); break;
            case "/api/mobile/driver/registrations/update": r = state.updateDriver(d, b, files); break;
            case "/api/mobile/driver/locations/settlements": r = state.settlementList(); break;
            case "/api/mobile/driver/locations/set_settlement": r = state.setSettlement(d, b); break;
            case "/api/mobile/v1/authentication/authentications/send_message": r = state.sendSupport(d, b); break;
            case "/api/mobile/v1/authentication/authentications/set_read": r = state.setSupportRead(d, b); break;
            case "/api/mobile/v1/authentication/authentications/messages": r = state.supportMessages(d); break;
            case "/api/v1/driver_client_messaging/message_client": r = state.messageClient(d, b); break;
            case "/api/v1/driver_client_messaging/set_read_driver": r = state.setChatRead(d, b); break;
            case "/api/mobile/driver/alarms/bg": r = state.alarm(d); break;
            case "/api/mobile/ordering/orders/find_address": r = state.findAddress(b); break;
            case "/api/mobile/ordering/orders/find_typing_address": r = state.findTypingAddress(b); break;
            default: return json(404, State.fail("Нет такого маршрута"));
        }
        return json(200, r);
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(Json.GSON.toJson(body));
    }

    private MockResponse photo(String path) {
        String[] p = path.split("/"); // "", uploads, drivers, <id>, <kind>.jpg
        byte[] bytes = null;
        if (p.length == 5 && p[3].matches("\\d+")) bytes = state.photo(Long.parseLong(p[3]), p[4].replace(".jpg", ""));
        if (bytes == null) return new MockResponse().setResponseCode(404);
        return new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(bytes));
    }

    /** /cable?type=driver&token=…: upgrades to the ActionCable-style socket for a known token. */
    private MockResponse socket(RecordedRequest request, HttpUrl url) {
        State.Driver d = state.byToken(url.queryParameter("token"));
        if (d == null) {
            log("socket refused: unknown token");
            return json(401, Json.obj("error", "unauthorized"));
        }
        String phone = d.phone;
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                log("socket open for " + phone);
                state.socketOpened(ws, phone);
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                state.socketMessage(ws, text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                log("socket closed for " + phone);
                ws.close(1000, null);
                state.socketClosed(ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                log("socket lost for " + phone + ": " + t);
                state.socketClosed(ws);
            }
        });
    }

    /** JSON bodies (whatever the declared type, so a bare curl -d works), and form-urlencoded fields as string properties (keys as sent, e.g. "driver[companion_driver]"). */
    private static JsonObject body(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        String text = request.getBody().clone().readUtf8();
        if (type != null && type.startsWith("application/x-www-form-urlencoded") && !text.trim().startsWith("{")) {
            JsonObject o = new JsonObject();
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                o.addProperty(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return o;
        }
        return type != null && type.startsWith("multipart/") ? new JsonObject() : Json.parse(text);
    }

    /** multipart/mixed or form-data: text parts go into body, parts with a filename into files. */
    private static void parts(RecordedRequest request, JsonObject body, Map<String, byte[]> files) throws IOException {
        MediaType type = request.getHeader("Content-Type") == null ? null : MediaType.parse(request.getHeader("Content-Type"));
        if (type == null || !type.type().equals("multipart") || type.parameter("boundary") == null) return;
        try (MultipartReader reader = new MultipartReader(request.getBody().clone(), type.parameter("boundary"))) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                Matcher m = PART_NAME.matcher(disposition == null ? "" : disposition);
                byte[] bytes = part.body().readByteArray();
                if (!m.find()) continue;
                if (disposition.contains("filename=")) files.put(m.group(1), bytes);
                else body.addProperty(m.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
