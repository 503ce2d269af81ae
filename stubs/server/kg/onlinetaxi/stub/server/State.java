package kg.onlinetaxi.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.WebSocket;

import static kg.onlinetaxi.stub.server.Json.obj;
import static kg.onlinetaxi.stub.server.Json.str;

/**
 * Part of the stand-in of the taxi company's dispatch server (for tests and the device console):
 * the in-memory state (drivers, sign-in codes and tokens, orders, chats, events, sockets) and every
 * operation the app's requests, the socket and the dispatcher's admin routes perform on it.
 * Seeded from the JSON files in the data directory. All public-facing methods are synchronized.
 */
final class State {
    static final class Driver {
        long id;
        String phone, name, board, status, rating, fcmToken;
        long balance;
        boolean carRequired, idRequired, tpRequired, companion;
        long settlementId;
        Long tariffId, orderId, nextOrderId;
        JsonObject car = new JsonObject();
        JsonObject location; // last set_location params ("driver" object plus order fields)
        final Map<String, byte[]> photos = new HashMap<>();
        int photoVersion;
        final List<JsonObject> support = new ArrayList<>(), commissions = new ArrayList<>(), history = new ArrayList<>();
    }

    static final class Order {
        long id;
        int status = 1;
        String driver;
        boolean board;
        JsonObject d = new JsonObject(); // telephone, address, latitude, longitude, user_type, client_id, tariff_id, fixed_price, route, ...
        final Set<String> skipped = new HashSet<>(), received = new HashSet<>();
        final List<JsonObject> offers = new ArrayList<>(), chat = new ArrayList<>();

        /** Finished (5, 14 from the board) or cancelled (7). */
        boolean ended() {
            return status == 5 || status == 14 || status == 7;
        }
    }

    private static final String CHANNEL = "{\"channel\":\"DriverOrdersChannel\"}";

    final JsonObject company, app;
    final List<JsonObject> tariffs = new ArrayList<>(), settlements = new ArrayList<>(), addresses = new ArrayList<>();
    final JsonObject doplata;
    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>(); // codes: last one sent per phone
    final Set<String> usedCodes = new HashSet<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<Long, JsonObject> events = new LinkedHashMap<>();
    final Map<WebSocket, String> sockets = new LinkedHashMap<>();
    final Set<WebSocket> subscribed = new HashSet<>();
    private long nextOrder = 1001, nextMessage = 1, nextEvent = 1, nextDriver = 1;
    private final SecureRandom random = new SecureRandom();
    private final Consumer<String> log;
    private final ScheduledExecutorService afterReply = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-server-push");
        t.setDaemon(true);
        return t;
    });

    State(Path dir, Consumer<String> log) throws IOException {
        this.log = log;
        company = Json.read(dir.resolve("company.json")).getAsJsonObject();
        app = company.getAsJsonObject("app_settings");
        doplata = Json.read(dir.resolve("doplata.json")).getAsJsonObject();
        for (JsonElement e : Json.read(dir.resolve("tariffs.json")).getAsJsonArray()) tariffs.add(e.getAsJsonObject());
        for (JsonElement e : Json.read(dir.resolve("settlements.json")).getAsJsonArray()) settlements.add(e.getAsJsonObject());
        for (JsonElement e : Json.read(dir.resolve("addresses.json")).getAsJsonArray()) addresses.add(e.getAsJsonObject());
        for (JsonElement e : Json.read(dir.resolve("drivers.json")).getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            Driver d = newDriver(str(s, "phone"), str(s, "name"));
            if (str(s, "board") != null) d.board = str(s, "board");
            d.balance = orDefault(Json.lng(s, "balance"), 0L);
            d.carRequired = Boolean.TRUE.equals(Json.bool(s, "car_photo_required"));
            d.idRequired = Boolean.TRUE.equals(Json.bool(s, "id_photo_required"));
            d.tpRequired = Boolean.TRUE.equals(Json.bool(s, "tp_photo_required"));
            d.companion = Boolean.TRUE.equals(Json.bool(s, "companion_driver"));
            d.status = orDefault(str(s, "status"), "9");
            d.rating = orDefault(str(s, "rating"), d.rating);
            d.settlementId = orDefault(Json.lng(s, "settlement_id"), d.settlementId);
            d.tariffId = Json.lng(s, "tariff_id");
            if (s.has("car")) d.car = s.getAsJsonObject("car");
            if (d.balance > 0) d.history.add(obj("created_at", Json.now(), "type_balance", "add", "comment", "Пополнение баланса", "sum", d.balance));
        }
    }

    private static <T> T orDefault(T v, T def) {
        return v == null ? def : v;
    }

    private Driver newDriver(String phone, String name) {
        Driver d = new Driver();
        d.id = nextDriver++;
        d.phone = phone;
        d.name = name;
        int board = 100;
        for (Driver o : drivers.values()) {
            try {
                board = Math.max(board, Integer.parseInt(o.board));
            } catch (NumberFormatException ignored) {
            }
        }
        d.board = String.valueOf(board + 1);
        d.status = "9";
        d.rating = "5.0";
        d.settlementId = company.get("default_settlement_id").getAsLong();
        drivers.put(phone, d);
        return d;
    }

    static JsonObject ok(String text) {
        return obj("success", true, "data", text);
    }

    static JsonObject fail(String text) {
        return obj("success", false, "data", text, "error", text);
    }

    /** The DefaultApiResponse shape the Retrofit callers read. */
    static JsonObject plain() {
        return obj("success", true, "message", "ok", "error", null);
    }

    synchronized Driver byToken(String token) {
        String phone = token == null ? null : tokens.get(token);
        return phone == null ? null : drivers.get(phone);
    }

    // ---------------------------------------------------------------- sign-in

    synchronized JsonObject verificationCode(JsonObject b) {
        String phone = str(b, "username");
        if (phone == null || !phone.matches("0\\d{9}")) return fail("Неверный номер телефона");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        usedCodes.remove(phone);
        log.accept("SMS to " + phone + ": code " + code);
        if (drivers.containsKey(phone)) return ok("Код отправлен на номер " + phone);
        JsonObject r = fail("Номер не зарегистрирован. Код для регистрации отправлен в SMS");
        r.addProperty("register", company.get("self_registration").getAsBoolean() ? 1 : 0);
        r.add("use_order_to_my_point", app.get("use_order_to_my_point"));
        return r;
    }

    synchronized JsonObject authenticate(JsonObject b) {
        String phone = str(b, "username"), code = str(b, "password");
        Driver d = phone == null ? null : drivers.get(phone);
        if (d == null) {
            JsonObject r = fail("Водитель с таким номером не найден");
            r.addProperty("register", 1);
            return r;
        }
        if (code == null || usedCodes.contains(phone) || !code.trim().equals(codes.get(phone))) return fail("Неверный код");
        usedCodes.add(phone);
        String token = String.format("%032x", new java.math.BigInteger(128, random));
        tokens.put(token, phone);
        log.accept("driver " + phone + " signed in");
        JsonObject r = driverData(d, b);
        r.addProperty("auth_token", token);
        return r;
    }

    synchronized JsonObject register(JsonObject b, Map<String, byte[]> files) {
        String phone = str(b, "driver[username]"), code = str(b, "driver[password]"), name = str(b, "driver[name]");
        if (phone == null || !phone.matches("0\\d{9}")) return fail("Неверный номер телефона");
        if (drivers.containsKey(phone)) return fail("Этот номер уже зарегистрирован");
        if (code == null || usedCodes.contains(phone) || !code.trim().equals(codes.get(phone))) return fail("Неверный код подтверждения");
        if (name == null || name.isBlank()) return fail("Укажите имя");
        Driver d = newDriver(phone, name.trim());
        d.status = "0";
        for (String k : new String[]{"mark", "model", "plate", "color", "release_year"}) d.car.addProperty(k, str(b, "driver[" + k + "]"));
        d.companion = Boolean.parseBoolean(str(b, "driver[companion_driver]"));
        d.carRequired = d.idRequired = d.tpRequired = true;
        storePhotos(d, files);
        log.accept("registered driver " + phone + " (" + d.name + "), board " + d.board);
        return ok("Вы успешно зарегистрированы");
    }

    private void storePhotos(Driver d, Map<String, byte[]> files) {
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            switch (f.getKey()) {
                case "driver[car]": d.photos.put("car", f.getValue()); d.carRequired = false; break;
                case "driver[license]": d.photos.put("license", f.getValue()); d.idRequired = false; break;
                case "driver[avatar]": d.photos.put("avatar", f.getValue()); d.tpRequired = false; break;
                default: continue;
            }
            d.photoVersion++;
        }
    }

    /** driver_data: settings, tariffs, current order, new chat and support messages. */
    synchronized JsonObject driverData(Driver d, JsonObject b) {
        JsonObject r = obj("success", true);
        for (Map.Entry<String, JsonElement> e : app.entrySet()) r.add(e.getKey(), e.getValue());
        r.addProperty("car_photo_required", d.carRequired);
        r.addProperty("id_photo_required", d.idRequired);
        r.addProperty("tp_photo_required", d.tpRequired);
        r.addProperty("companion_driver", d.companion);
        Order cur = d.orderId == null ? null : orders.get(d.orderId);
        Long asked = Json.lng(b, "order_id");
        long chatAfter = orDefault(Json.lng(b, "chat_message_id"), 0L);
        if (cur != null) {
            r.addProperty("order_status", cur.status);
            r.add("order", driverOrder(cur));
            JsonArray chat = new JsonArray();
            for (JsonObject m : cur.chat) if (m.get("id").getAsLong() > chatAfter) chat.add(m);
            r.add("client_driver_messages", chat);
        } else if (asked != null) {
            Order o = orders.get(asked);
            boolean own = o != null && d.phone.equals(o.driver) && o.ended();
            r.addProperty("order_status", own ? o.status : o != null && o.status == 1 ? 1 : 7);
        }
        r.add("tariffs", tariffsOf(d.settlementId, false));
        long msgAfter = orDefault(Json.lng(b, "message_id"), 0L);
        JsonArray msgs = new JsonArray();
        for (JsonObject m : d.support) if (m.get("id").getAsLong() > msgAfter) msgs.add(m);
        r.add("messages", msgs);
        return r;
    }

    private JsonObject driverOrder(Order o) {
        JsonObject d = o.d;
        JsonArray route = d.has("route") && d.get("route").isJsonArray() ? d.getAsJsonArray("route") : null;
        return obj("id", o.id, "status", o.status, "telephone", d.get("telephone"), "address", d.get("address"),
                "distance", d.get("distance"), "latitude", d.get("latitude"), "longitude", d.get("longitude"),
                "start_region_id", d.get("start_region_id"), "comment", d.get("comment"), "created_at", d.get("created_at"),
                "user_type", d.get("user_type"), "wait_seconds", d.get("wait_seconds"), "tariff_id", d.get("tariff_id"),
                "route", route == null ? null : route.toString(), "price", d.get("fixed_price"));
    }

    /** Tariffs of a settlement; asText gives the prices as strings (the shape set_settlement's Gson classes want). */
    private JsonArray tariffsOf(long settlementId, boolean asText) {
        JsonArray a = new JsonArray();
        for (JsonObject t : tariffs) {
            if (t.get("settlement_id").getAsLong() != settlementId) continue;
            JsonObject c = t.deepCopy();
            if (asText) for (String k : new String[]{"initial_price", "per_km_price", "wait_min_price", "per_min_price", "allowance", "free_km"})
                c.addProperty(k, t.get(k).getAsString());
            a.add(c);
        }
        return a;
    }

    private JsonObject tariff(JsonElement id) {
        if (id == null || id.isJsonNull()) return null;
        for (JsonObject t : tariffs) if (t.get("id").getAsString().equals(id.getAsString())) return t;
        return null;
    }

    // ---------------------------------------------------------------- orders

    synchronized JsonArray availableOrders(Driver d, JsonObject b) {
        d.fcmToken = str(b, "driver.client_token");
        JsonArray a = new JsonArray();
        for (Order o : orders.values()) {
            if (o.status != 1 || o.skipped.contains(d.phone)) continue;
            JsonObject item = orderFields(o);
            item.addProperty("id", o.id);
            a.add(item);
        }
        return a;
    }

    /** The order fields the list, and pushes 0, 1, 6 and 8, carry. */
    private JsonObject orderFields(Order o) {
        JsonObject r = new JsonObject();
        for (String k : new String[]{"telephone", "address", "latitude", "longitude", "user_type", "client_id", "created_at", "route", "fixed_price", "payment_type", "comment"})
            r.add(k, Json.el(o.d.get(k)));
        if (o.d.has("tariff_id") && !o.d.get("tariff_id").isJsonNull()) r.add("tariff_id", o.d.get("tariff_id"));
        return r;
    }

    private JsonObject action(int type, Order o) {
        JsonObject m = o == null ? new JsonObject() : orderFields(o);
        m.addProperty("action_type", type);
        if (o != null) m.addProperty("customer_id", o.id);
        return m;
    }

    private Order order(JsonObject b) {
        Long id = Json.lng(b, "order.order_id", "order_id");
        return id == null ? null : orders.get(id);
    }

    synchronized JsonObject accept(Driver d, JsonObject b, boolean additional) {
        Order o = order(b);
        if (o == null) return fail("Заказ не найден");
        if (o.status != 1) return fail("Заказ уже принят другим водителем или снят");
        if (additional) {
            if (!app.get("additional_order_acceptable").getAsBoolean()) return fail("Дополнительные заказы отключены");
            if (d.orderId == null) return fail("У вас нет текущего заказа");
            if (d.nextOrderId != null) return fail("У вас уже есть дополнительный заказ");
        } else if (d.orderId != null) return fail("У вас уже есть активный заказ");
        if (d.balance < company.get("min_balance").getAsLong()) return fail("Недостаточно средств на балансе");
        o.status = 2;
        o.driver = d.phone;
        if (additional) d.nextOrderId = o.id; else d.orderId = o.id;
        o.d.addProperty("filtering_order_to_my_point", Boolean.TRUE.equals(Json.bool(b, "filtering_order_to_my_point")));
        JsonObject gone = action(1, o);
        pushAll(gone, d.phone, false);
        // the accepting driver's copy goes out after this reply, as a queued broadcast does: the app's accept
        // copies the order's details from its list when the reply comes
        afterReply.schedule(() -> push(d.phone, gone), 1, TimeUnit.SECONDS);
        log.accept("order " + o.id + " accepted by " + d.phone + (additional ? " (additional)" : ""));
        JsonObject r = ok("Заказ принят");
        r.add("tariff", Json.el(tariff(o.d.get("tariff_id"))));
        return r;
    }

    synchronized JsonObject offer(Driver d, JsonObject b) {
        Order o = order(b);
        if (o == null || o.status != 1) return fail("Заказ уже недоступен");
        o.offers.add(obj("driver", d.phone, "board", d.board, "distance", str(b, "distance"), "created_at", Json.now()));
        log.accept("driver " + d.phone + " offered to take order " + o.id);
        return ok("Предложение отправлено пассажиру");
    }

    synchronized JsonObject skip(Driver d, JsonObject b) {
        Order o = order(b);
        if (o == null) return fail("Заказ не найден");
        o.skipped.add(d.phone);
        return ok("Заказ пропущен");
    }

    synchronized JsonObject received(Driver d, JsonObject b) {
        Order o = order(b);
        if (o == null) return obj("success", false, "message", null, "error", "Заказ не найден");
        o.received.add(d.phone);
        return plain();
    }

    private Order current(Driver d, JsonObject b) {
        Order o = order(b);
        if (o == null && !b.has("order") && !b.has("order_id") && d.orderId != null) o = orders.get(d.orderId);
        return o != null && d.phone.equals(o.driver) && d.orderId != null && d.orderId == o.id ? o : null;
    }

    /** on_place (to 3), client_on_board (to 4) and fake_call (to 6): moves the driver's current order on. */
    synchronized JsonObject stage(Driver d, JsonObject b, int to) {
        Order o = current(d, b);
        if (o == null) return fail("Это не ваш текущий заказ");
        if (o.status == to) return ok("Статус уже установлен");
        boolean allowed = to == 3 ? o.status == 2 : o.status == 2 || o.status == 3;
        if (!allowed) return fail("Нельзя изменить статус заказа (" + o.status + ")");
        o.status = to;
        log.accept("order " + o.id + " of " + d.phone + " → status " + to);
        return ok(to == 3 ? "Вы на месте" : to == 4 ? "Пассажир в машине" : "Ложный вызов отправлен диспетчеру, ожидайте");
    }

    synchronized JsonObject onBoard(Driver d, JsonObject b) {
        if (d.orderId != null) return fail("У вас уже есть активный заказ");
        Order o = newOrder();
        o.board = true;
        o.status = 13;
        o.driver = d.phone;
        Double lat = Json.dbl(b, "latitude"), lon = Json.dbl(b, "longitude");
        JsonObject near = lat == null || lon == null ? null : nearest(lat, lon);
        o.d = obj("telephone", "", "address", near == null ? "С борта" : str(near, "name"), "latitude", lat, "longitude", lon,
                "user_type", "0", "client_id", "0", "tariff_id", company.get("board_tariff_id"), "created_at", Json.now(),
                "route", null, "fixed_price", null, "payment_type", 0, "comment", "С борта");
        d.orderId = o.id;
        log.accept("board order " + o.id + " started by " + d.phone);
        JsonObject r = ok("Заказ с борта начат");
        r.addProperty("order_id", String.valueOf(o.id));
        r.add("tariff_id", company.get("board_tariff_id"));
        return r;
    }

    synchronized JsonObject complete(Driver d, JsonObject b) {
        Order o = current(d, b);
        if (o == null) return fail("Нет активного заказа");
        if (o.status != 2 && o.status != 3 && o.status != 4 && o.status != 13) return fail("Заказ нельзя завершить (" + o.status + ")");
        long total = orDefault(Json.lng(b, "order.total_price", "total_price", "order.price", "price"), 0L);
        for (String k : new String[]{"distance", "wait_seconds", "total_time_in_seconds"}) {
            Double v = Json.dbl(b, "order." + k, k);
            if (v != null) o.d.addProperty(k, v);
        }
        o.d.addProperty("total_price", total);
        o.status = o.board ? 14 : 5;
        long percent = company.get(o.board ? "board_commission_percent" : "commission_percent").getAsLong();
        long commission = Math.round(total * percent / 100.0);
        d.balance -= commission;
        d.commissions.add(obj("tariff_id", o.board ? Json.el(-1) : o.d.get("tariff_id"), "created_at", Json.now(), "summ", commission, "order_id", o.id));
        release(d, o);
        log.accept("order " + o.id + " completed by " + d.phone + ": " + total + ", commission " + commission + ", balance " + d.balance);
        JsonObject r = ok("Заказ завершён");
        // payment_type 1 (cashless): the passenger's account pays cashless_paid_sum (the order's, at most the fare; the whole fare if unset)
        boolean cashless = Long.valueOf(1).equals(Json.lng(o.d, "payment_type"));
        r.addProperty("payment_type", cashless ? 1 : 0);
        r.addProperty("cashless_paid_sum", cashless ? Math.min(total, orDefault(Json.lng(o.d, "cashless_paid_sum"), total)) : 0);
        r.addProperty("commission", commission);
        r.addProperty("balance", d.balance);
        return r;
    }

    synchronized JsonObject orderStatus(Driver d, JsonObject b) {
        Order o = order(b);
        if (o == null) return fail("Заказ не найден");
        if (!d.phone.equals(o.driver)) return fail("Заказ снят с вас диспетчером");
        long after = orDefault(Json.lng(b, "message_id"), 0L);
        JsonArray chat = new JsonArray();
        for (JsonObject m : o.chat) if (m.get("id").getAsLong() > after) chat.add(m);
        return obj("success", true, "order_status", o.status, "client_driver_messages", chat);
    }

    synchronized JsonObject setStatus(Driver d, JsonObject b) {
        String s = str(b, "driver.status", "status");
        if (s == null || s.isBlank()) return fail("Не указан статус");
        d.status = s.trim();
        log.accept("driver " + d.phone + " status " + d.status);
        return ok("Статус изменён");
    }

    synchronized JsonObject offline(Driver d) {
        d.status = "9";
        log.accept("driver " + d.phone + " closed the shift");
        return ok("Смена закрыта");
    }

    // ---------------------------------------------------------------- profile

    synchronized JsonObject driverInfo(Driver d) {
        Long tariffId = d.tariffId;
        if (tariffId == null && tariffsOf(d.settlementId, false).size() > 0)
            tariffId = tariffsOf(d.settlementId, false).get(0).getAsJsonObject().get("id").getAsLong();
        return obj("success", true, "board", d.board, "telephone", d.phone, "balance", String.valueOf(d.balance),
                "driver_name", d.name, "rating", d.rating, "car_image_url", photoUrl(d, "car"),
                "id_image_url", photoUrl(d, "license"), "tp_image_url", photoUrl(d, "avatar"),
                "tariff_id", tariffId, "settlement_id", d.settlementId);
    }

    private String photoUrl(Driver d, String kind) {
        return d.photos.containsKey(kind) ? "uploads/drivers/" + d.id + "/" + kind + ".jpg?v=" + d.photoVersion : null;
    }

    synchronized byte[] photo(long driverId, String kind) {
        for (Driver d : drivers.values()) if (d.id == driverId) return d.photos.get(kind);
        return null;
    }

    synchronized JsonObject balanceHistory(Driver d) {
        return obj("success", true, "balance", String.valueOf(d.balance), "commissions", Json.arr(d.commissions),
                "balance_history", Json.arr(d.history), "taxes", new JsonArray());
    }

    /** The order history: the driver's finished and cancelled orders created on or after start_date (yyyy-MM-dd). */
    synchronized JsonObject orderHistory(Driver d, JsonObject b) {
        LocalDate from;
        try {
            from = LocalDate.parse(orDefault(str(b, "start_date"), ""));
        } catch (DateTimeParseException e) {
            return fail("Неверная дата start_date");
        }
        JsonArray a = new JsonArray();
        for (Order o : orders.values()) {
            if (!d.phone.equals(o.driver) || !o.ended()) continue;
            if (OffsetDateTime.parse(str(o.d, "created_at")).toLocalDate().isBefore(from)) continue;
            Long price = orDefault(Json.lng(o.d, "total_price", "fixed_price"), 0L);
            a.add(obj("id", o.id, "created_at", o.d.get("created_at"), "address", o.d.get("address"), "price", price, "status", o.status));
        }
        return obj("success", true, "orders", a);
    }

    synchronized JsonObject updateDriver(Driver d, JsonObject b, Map<String, byte[]> files) {
        Boolean companion = Json.bool(b, "driver[companion_driver]", "driver.companion_driver");
        if (companion == null && files.isEmpty()) return fail("Нет данных для обновления");
        if (companion != null) d.companion = companion;
        storePhotos(d, files);
        log.accept("driver " + d.phone + " updated " + (companion != null ? "companion=" + companion + " " : "") + files.keySet());
        return ok("Данные обновлены");
    }

    synchronized JsonObject settlementList() {
        JsonArray a = new JsonArray();
        for (JsonObject s : settlements)
            a.add(obj("id", s.get("id"), "name", s.get("name"), "points", s.get("points"), "created_at", s.get("created_at"), "updated_at", s.get("created_at")));
        return obj("data", a, "status", "ok");
    }

    synchronized JsonObject setSettlement(Driver d, JsonObject b) {
        Long id = Json.lng(b, "settlement_id");
        JsonObject s = null;
        for (JsonObject x : settlements) if (id != null && x.get("id").getAsLong() == id) s = x;
        if (s == null) return fail("Город не найден");
        d.settlementId = id;
        JsonArray ts = tariffsOf(id, true);
        boolean known = false;
        for (JsonElement t : ts) known |= d.tariffId != null && t.getAsJsonObject().get("id").getAsLong() == d.tariffId;
        if (!known) d.tariffId = ts.size() > 0 ? ts.get(0).getAsJsonObject().get("id").getAsLong() : null;
        log.accept("driver " + d.phone + " moved to settlement " + id);
        return obj("success", true, "driver_username", d.phone,
                "settlement", obj("id", s.get("id"), "name", s.get("name"), "points", s.get("points")), "tariffs", ts,
                "light_setting", obj("settlement_id", id, "use_order_to_my_point", app.get("use_order_to_my_point"),
                        "taxi_additional_order_acceptable", app.get("additional_order_acceptable"),
                        "taxi_order_spread_radius", app.get("order_spread_radius")));
    }

    synchronized JsonObject sendSupport(Driver d, JsonObject b) {
        String text = str(b, "message");
        if (text == null || text.isBlank()) return obj("success", false, "id", 0, "data", "Пустое сообщение");
        JsonObject m = obj("id", nextMessage++, "message", text, "from_admin", false, "created_at", Json.now(), "read", true);
        d.support.add(m);
        log.accept("support message from " + d.phone + ": " + text);
        return obj("success", true, "id", m.get("id"));
    }

    synchronized JsonObject setSupportRead(Driver d, JsonObject b) {
        long upTo = orDefault(Json.lng(b, "message_id"), 0L);
        for (JsonObject m : d.support) if (m.get("id").getAsLong() <= upTo) m.addProperty("read", true);
        return plain();
    }

    synchronized JsonObject supportMessages(Driver d) {
        return obj("success", true, "messages", Json.arr(d.support));
    }

    synchronized JsonObject messageClient(Driver d, JsonObject b) {
        Order o = order(b);
        String text = str(b, "message");
        if (o == null || !d.phone.equals(o.driver)) return obj("success", false, "id", 0, "data", "Это не ваш заказ");
        if (text == null || text.isBlank()) return obj("success", false, "id", 0, "data", "Пустое сообщение");
        JsonObject m = obj("id", nextMessage++, "message", text, "mtype", "to_client", "client_read", false, "driver_read", true, "created_at", Json.now());
        o.chat.add(m);
        log.accept("driver " + d.phone + " → passenger of order " + o.id + ": " + text);
        return obj("success", true, "id", m.get("id"));
    }

    synchronized JsonObject setChatRead(Driver d, JsonObject b) {
        Order o = order(b);
        if (o == null || !d.phone.equals(o.driver)) return obj("success", false, "message", null, "error", "Это не ваш заказ");
        long upTo = orDefault(Json.lng(b, "message_id"), 0L);
        for (JsonObject m : o.chat)
            if (m.get("id").getAsLong() <= upTo && "to_driver".equals(str(m, "mtype"))) m.addProperty("driver_read", true);
        return plain();
    }

    synchronized JsonObject alarm(Driver d) {
        JsonObject loc = d.location == null ? new JsonObject() : d.location;
        String lat = orDefault(str(loc, "driver.latitude"), ""), lon = orDefault(str(loc, "driver.longitude"), "");
        int n = pushAll(obj("action_type", 3, "name", d.name, "telephone", d.phone, "board", d.board, "latitude", lat, "longitude", lon), d.phone, false);
        log.accept("ALARM from " + d.phone + " at " + lat + "," + lon + " sent to " + n + " driver(s)");
        return ok("Сигнал тревоги отправлен");
    }

    // ---------------------------------------------------------------- addresses

    private JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        double bestM = company.get("address_radius_m").getAsDouble();
        for (JsonObject a : addresses) {
            double m = meters(lat, lon, a.get("lat").getAsDouble(), a.get("lon").getAsDouble());
            if (m <= bestM) {
                bestM = m;
                best = a;
            }
        }
        return best;
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static JsonObject addressItem(JsonObject a) {
        return obj("id", a.get("id"), "name", a.get("name"), "address_name", a.get("name"), "full_name", a.get("full_name"), "type", "building",
                "geometry", obj("selection", "POINT(" + a.get("lon").getAsString() + " " + a.get("lat").getAsString() + ")"));
    }

    /** find_address: the nearest known address; the 2GIS-style reply travels as a string in "data". */
    synchronized JsonObject findAddress(JsonObject b) {
        Double lat = Json.dbl(b, "lat"), lon = Json.dbl(b, "lng", "lon");
        if (lat == null || lon == null) return obj("success", false, "data", null);
        JsonObject a = nearest(lat, lon);
        JsonObject reply = a == null ? obj("meta", obj("code", 404), "result", null)
                : obj("meta", obj("code", 200), "result", obj("items", Json.arr(List.of(addressItem(a))), "total", 1));
        return obj("success", true, "data", reply.toString());
    }

    synchronized JsonObject findTypingAddress(JsonObject b) {
        String q = orDefault(str(b, "address"), "").trim().toLowerCase();
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject a : addresses)
            if (!q.isEmpty() && (str(a, "name").toLowerCase().contains(q) || str(a, "full_name").toLowerCase().contains(q)) && items.size() < 10)
                items.add(addressItem(a));
        JsonObject reply = obj("meta", obj("code", 200), "result", obj("items", Json.arr(items), "total", items.size()));
        return obj("success", true, "data", reply.toString());
    }

    synchronized JsonObject doplata() {
        return doplata;
    }

    // ---------------------------------------------------------------- socket

    synchronized void socketOpened(WebSocket ws, String phone) {
        sockets.put(ws, phone);
        ws.send("{\"type\":\"welcome\"}");
    }

    synchronized void socketClosed(WebSocket ws) {
        sockets.remove(ws);
        subscribed.remove(ws);
    }

    synchronized void socketMessage(WebSocket ws, String text) {
        JsonObject f = Json.parse(text);
        String phone = sockets.get(ws), command = str(f, "command");
        if ("subscribe".equals(command)) {
            subscribed.add(ws);
            ws.send(obj("identifier", orDefault(str(f, "identifier"), CHANNEL), "type", "confirm_subscription").toString());
            log.accept("driver " + phone + " subscribed");
        } else if ("message".equals(command)) {
            JsonObject data = Json.parse(str(f, "data"));
            Driver d = drivers.get(phone);
            if (d != null && "set_location".equals(str(data, "action")) && data.has("params") && data.get("params").isJsonObject()) {
                d.location = data.getAsJsonObject("params");
                d.location.addProperty("received_at", Json.now());
            }
        }
    }

    /** Sends an action to one driver's subscribed sockets; gives how many got it. */
    synchronized int push(String phone, JsonObject message) {
        String frame = obj("identifier", CHANNEL, "message", message).toString();
        int n = 0;
        for (Map.Entry<WebSocket, String> s : sockets.entrySet())
            if (s.getValue().equals(phone) && subscribed.contains(s.getKey()) && s.getKey().send(frame)) n++;
        if (n > 0) log.accept("push action " + str(message, "action_type") + " → " + phone);
        return n;
    }

    /** Pushes to every connected driver but one; onlineOnly leaves out drivers whose status is offline (9). */
    private int pushAll(JsonObject message, String except, boolean onlineOnly) {
        Set<String> phones = new HashSet<>(sockets.values());
        int n = 0;
        for (String p : phones) {
            Driver d = drivers.get(p);
            if (p.equals(except) || d == null || onlineOnly && "9".equals(d.status)) continue;
            if (push(p, message) > 0) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- dispatcher (admin)

    private Order newOrder() {
        Order o = new Order();
        o.id = nextOrder++;
        orders.put(o.id, o);
        return o;
    }

    private void setOrderFields(Order o, JsonObject b) {
        for (String k : new String[]{"telephone", "address", "user_type", "client_id", "comment", "start_region_id"})
            if (str(b, k) != null) o.d.addProperty(k, str(b, k));
        for (String k : new String[]{"latitude", "longitude"})
            if (Json.dbl(b, k) != null) o.d.addProperty(k, Json.dbl(b, k));
        for (String k : new String[]{"tariff_id", "fixed_price", "payment_type", "cashless_paid_sum"})
            if (b.has(k)) o.d.add(k, Json.el(Json.lng(b, k)));
        if (b.has("route")) o.d.add("route", Json.el(Json.route(b, "route")));
        if (!o.d.has("latitude") && str(o.d, "address") != null) {
            for (JsonObject a : addresses)
                if (str(a, "name").equalsIgnoreCase(str(o.d, "address").trim())) {
                    o.d.add("latitude", a.get("lat"));
                    o.d.add("longitude", a.get("lon"));
                }
        }
    }

    synchronized JsonObject view(Order o) {
        JsonObject v = o.d.deepCopy();
        v.addProperty("id", o.id);
        v.addProperty("status", o.status);
        v.addProperty("driver", o.driver);
        v.addProperty("board", o.board);
        v.add("offers", Json.arr(o.offers));
        v.add("chat", Json.arr(o.chat));
        v.addProperty("received_by", String.join(",", o.received));
        v.addProperty("skipped_by", String.join(",", o.skipped));
        return v;
    }

    synchronized JsonObject view(Driver d) {
        return obj("phone", d.phone, "name", d.name, "board", d.board, "status", d.status, "balance", d.balance,
                "settlement_id", d.settlementId, "tariff_id", d.tariffId, "companion_driver", d.companion,
                "order_id", d.orderId, "additional_order_id", d.nextOrderId, "location", d.location,
                "connected", sockets.containsValue(d.phone), "sms_code", codes.get(d.phone), "car", d.car,
                "photos", String.join(",", d.photos.keySet()));
    }

    /** Takes an order off its driver; true if it was the current one (a queued additional order moves up). */
    private static boolean release(Driver d, Order o) {
        if (d == null) return false;
        if (d.nextOrderId != null && d.nextOrderId == o.id) d.nextOrderId = null;
        if (d.orderId == null || d.orderId != o.id) return false;
        d.orderId = d.nextOrderId;
        d.nextOrderId = null;
        return true;
    }

    private JsonObject done(Order o, int delivered) {
        return obj("success", true, "order", view(o), "delivered", delivered);
    }

    private static Long id(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The /stub/ routes; path is what follows "/stub/". */
    synchronized JsonObject admin(String method, String path, JsonObject b) {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        boolean post = !"GET".equals(method);
        if (p[0].equals("sms") && p.length == 2) {
            String code = codes.get(p[1]);
            return code == null ? fail("Для этого номера нет кода") : obj("success", true, "phone", p[1], "code", code, "used", usedCodes.contains(p[1]));
        }
        if (p[0].equals("drivers") && p.length == 1) {
            JsonArray a = new JsonArray();
            for (Driver d : drivers.values()) a.add(view(d));
            return obj("success", true, "drivers", a);
        }
        if (p[0].equals("drivers") && p.length >= 2) {
            Driver d = drivers.get(p[1]);
            if (d == null) return fail("Водитель не найден");
            if (p.length == 2) return obj("success", true, "driver", view(d));
            if (p[2].equals("message") && post) {
                String text = str(b, "message");
                if (text == null || text.isBlank()) return fail("Укажите message");
                JsonObject m = obj("id", nextMessage++, "message", text, "from_admin", true, "created_at", Json.now(), "read", false);
                d.support.add(m);
                int n = push(d.phone, obj("action_type", 10, "message_id", m.get("id"), "message", text, "created_at", m.get("created_at")));
                return obj("success", true, "message_id", m.get("id"), "delivered", n);
            }
            if (p[2].equals("alarm") && post) { // the driver's alarm button, at latitude/longitude if given
                if (Json.dbl(b, "latitude") != null && Json.dbl(b, "longitude") != null)
                    d.location = obj("driver", obj("latitude", Json.dbl(b, "latitude"), "longitude", Json.dbl(b, "longitude")), "received_at", Json.now());
                return alarm(d);
            }
        }
        if (p[0].equals("orders") && p.length == 1) {
            if (!post) {
                JsonArray a = new JsonArray();
                for (Order o : orders.values()) a.add(view(o));
                return obj("success", true, "orders", a);
            }
            if (str(b, "address") == null || str(b, "address").isBlank()) return fail("Укажите address");
            Order o = newOrder();
            o.d = obj("telephone", "", "user_type", "0", "client_id", "0", "payment_type", 0, "created_at", Json.now(),
                    "route", null, "fixed_price", null, "tariff_id", null, "comment", "");
            setOrderFields(o, b);
            int n = pushAll(action(0, o), null, true);
            log.accept("new order " + o.id + ": " + str(o.d, "address") + ", pushed to " + n + " driver(s)");
            return done(o, n);
        }
        if (p[0].equals("orders") && p.length >= 2) {
            Order o = orders.get(id(p[1]));
            if (o == null) return fail("Заказ не найден");
            if (p.length == 2) return obj("success", true, "order", view(o));
            boolean live = !o.ended();
            Driver d = o.driver == null ? null : drivers.get(o.driver);
            switch (post ? p[2] : "") {
                case "edit":
                    setOrderFields(o, b);
                    return done(o, pushAll(action(8, o), null, false));
                case "withdraw":
                    if (o.status != 1) return fail("Заказ уже у водителя: используйте cancel");
                    o.status = 7;
                    return done(o, pushAll(action(1, o), null, false));
                case "assign": {
                    Driver to = drivers.get(orDefault(str(b, "phone"), ""));
                    if (to == null) return fail("Водитель не найден");
                    if (o.status != 1) return fail("Заказ не ожидает водителя");
                    if (to.orderId != null) return fail("У водителя уже есть заказ");
                    o.status = 2;
                    o.driver = to.phone;
                    to.orderId = o.id;
                    pushAll(action(1, o), null, false);
                    log.accept("order " + o.id + " assigned to " + to.phone);
                    return done(o, push(to.phone, action(6, o)));
                }
                case "cancel": {
                    if (!live) return fail("Заказ уже завершён или отменён");
                    o.status = 7;
                    int n = release(d, o) ? push(d.phone, action(7, null)) : 0;
                    pushAll(action(1, o), null, false);
                    log.accept("order " + o.id + " cancelled");
                    return done(o, n);
                }
                case "revert": {
                    if (d == null || !live) return fail("Заказ не у водителя");
                    int n = release(d, o) ? push(d.phone, action(2, null)) : 0;
                    o.driver = null;
                    o.status = 1;
                    pushAll(action(0, o), d.phone, true);
                    log.accept("order " + o.id + " sent back to waiting");
                    return done(o, n);
                }
                case "coming":
                    if (d == null || !live) return fail("Заказ не у водителя");
                    return done(o, push(d.phone, obj("action_type", 9)));
                case "message": {
                    String text = str(b, "message");
                    if (d == null || !live) return fail("Заказ не у водителя");
                    if (text == null || text.isBlank()) return fail("Укажите message");
                    JsonObject m = obj("id", nextMessage++, "message", text, "mtype", "to_driver", "client_read", true, "driver_read", false, "created_at", Json.now());
                    o.chat.add(m);
                    int n = push(d.phone, obj("action_type", 21, "message_id", m.get("id"), "message", text, "created_at", m.get("created_at")));
                    return obj("success", true, "message_id", m.get("id"), "delivered", n);
                }
                default:
            }
        }
        if (p[0].equals("events") && post) {
            if (p.length == 1) {
                JsonObject e = obj("action_type", 4, "id", nextEvent++, "name", orDefault(str(b, "name"), "Событие"),
                        "message", orDefault(str(b, "message"), ""), "date", Json.now(), "user", orDefault(str(b, "user"), "Диспетчер"));
                events.put(e.get("id").getAsLong(), e);
                return obj("success", true, "event", e, "delivered", pushAll(e, null, false));
            }
            if (p.length == 3 && p[2].equals("delete")) {
                JsonObject e = events.remove(id(p[1]));
                if (e == null) return fail("Событие не найдено");
                return obj("success", true, "delivered", pushAll(obj("action_type", 5, "id", e.get("id")), null, false));
            }
        }
        return null;
    }
}
