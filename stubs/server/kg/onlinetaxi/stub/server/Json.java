package kg.onlinetaxi.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Part of the stand-in of the taxi company's dispatch server (for tests and the device console):
 * small Gson helpers. Reading is lenient, as the app is: ids and numbers may come as JSON strings.
 */
final class Json {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private Json() {}

    /** Parses an object; an empty, broken or non-object text gives an empty object. */
    static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text == null ? "" : text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static JsonElement read(Path file) throws java.io.IOException {
        return JsonParser.parseString(Files.readString(file));
    }

    /** The element at a dotted path ("order.order_id"), or null for missing or JSON null. */
    static JsonElement at(JsonObject o, String path) {
        JsonElement cur = o;
        for (String key : path.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = cur.getAsJsonObject().get(key);
        }
        return cur == null || cur.isJsonNull() ? null : cur;
    }

    /** The first scalar found at one of the paths, as text. */
    static String str(JsonObject o, String... paths) {
        for (String p : paths) {
            JsonElement e = at(o, p);
            if (e != null && e.isJsonPrimitive()) return e.getAsString();
        }
        return null;
    }

    static Long lng(JsonObject o, String... paths) {
        Double d = dbl(o, paths);
        return d == null ? null : (long) Math.floor(d);
    }

    static Double dbl(JsonObject o, String... paths) {
        String s = str(o, paths);
        if (s == null) return null;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Boolean bool(JsonObject o, String... paths) {
        String s = str(o, paths);
        return s == null ? null : Boolean.valueOf(s.trim());
    }

    /** Builds an object from key/value pairs; values may be Strings, Numbers, Booleans, JsonElements or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** Now, in the form the app parses: "2026-12-17T10:00:00.000+06:00" (local time of this JVM). */
    static String now() {
        return ZonedDateTime.now().format(DATE);
    }

    /** A route given as an array or as a string holding one; anything else is null. */
    static JsonArray route(JsonObject o, String key) {
        JsonElement e = at(o, key);
        if (e != null && e.isJsonPrimitive()) {
            try {
                e = JsonParser.parseString(e.getAsString());
            } catch (RuntimeException ex) {
                return null;
            }
        }
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }
}
