/*
 * Turns values into bytes or text. write renders the value's XML document as UTF-8, flushes, and
 * leaves the stream open; writeTo makes the same call. toJson builds a Gson tree by recursing
 * through toElement. Each item is wrapped first, so plain Java maps, lists, numbers and dates
 * inside the tree are accepted too.
 */
package model;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** Writes values as an XML property list (UTF-8) to a stream, or as JSON text for request bodies. */
public class JsonWriter {

    public static void write(OutputStream out, JsonValue value) throws IOException {
        // The whole document is built in memory as one string before any byte is written.
        out.write(value.toXml().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    public static void writeTo(OutputStream out, JsonValue value) throws IOException {
        write(out, value);
    }

    /** JSON text of a value: a dictionary is an object, a date its ISO 8601 UTC time, data base64. */
    public static String toJson(JsonValue value) {
        return toElement(value).toString();
    }

    private static JsonElement toElement(Object item) {
        JsonValue value = JsonValue.wrap(item);
        if (value instanceof ConfigDictionary) {
            JsonObject object = new JsonObject();
            // Keys come in the dictionary's insertion order and are made text with String.valueOf.
            for (Map.Entry e : (Iterable<Map.Entry>) ((ConfigDictionary) value).map.entrySet()) object.add(String.valueOf(e.getKey()), toElement(e.getValue()));
            return object;
        }
        if (value instanceof JsonArray) {
            com.google.gson.JsonArray array = new com.google.gson.JsonArray();
            for (Object o : ((JsonArray) value).items) array.add(toElement(o));
            return array;
        }
        if (value instanceof NumberValue) {
            NumberValue n = (NumberValue) value;
            // Integers stay long, so 3 prints as 3 and not 3.0; booleans print as true or false.
            return n.type == NumberValue.BOOLEAN ? new JsonPrimitive(n.boolValue()) : new JsonPrimitive(n.type == NumberValue.INTEGER ? (Number) n.longValue : n.value);
        }
        if (value instanceof DateValue) return new JsonPrimitive(DateValue.format(((DateValue) value).date));
        if (value instanceof DataValue) return new JsonPrimitive(Base64.getEncoder().encodeToString(((DataValue) value).bytes));
        // A null item becomes JSON null; a StringValue or any other kind becomes its text.
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
