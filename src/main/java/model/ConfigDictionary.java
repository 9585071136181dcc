package model;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary value (NSDictionary). Its map keeps the insertion order. A missing key reads as
 * null, 0 or false. The setters that take the value first and the key second are the ones named
 * so; put and putValue take either order, told apart by the argument types, and two Strings are
 * value first.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ConfigDictionary extends JsonValue {
    public final HashMap map;

    public ConfigDictionary() {
        map = new LinkedHashMap();
    }

    /** Stores a Java value wrapped as in JsonValue.wrap; null removes the key. */
    private void store(String key, Object value) {
        JsonValue v = wrap(value);
        if (v == null) map.remove(key);
        else map.put(key, v);
    }

    public void put(String key, Object value) { store(key, value); }

    public void put(Object value, String key) { store(key, value); }

    public void put(String value, String key) { store(key, value); }

    public void putValue(Object value, String key) { store(key, value); }

    public void putValue(String key, JsonValue value) { store(key, value); }

    public void setObject(Object value, String key) { store(key, value); }

    public void setObject(String key, JsonValue value) { store(key, value); }

    public void putString(String value, String key) { store(key, value); }

    public void setValue(Object value, String key) { store(key, value); }

    public void setString(String value, String key) { store(key, value); }

    public void setDouble(double value, String key) { store(key, value); }

    public void putBoolean(boolean value, String key) { store(key, value); }

    public void putInt(int value, String key) { store(key, value); }

    public void setValueForKey(Object value, String key) { store(key, value); }

    public void putDictionary(String key, ConfigDictionary value) { store(key, value); }

    public void remove(String key) { map.remove(key); }

    public JsonValue get(String key) { return (JsonValue) map.get(key); }

    public String getString(String key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }

    /** As getString, but "" for a missing key. */
    public String optString(String key) {
        String s = getString(key);
        return s == null ? "" : s;
    }

    public boolean getBoolean(String key) {
        Object v = map.get(key);
        if (v instanceof NumberValue) return ((NumberValue) v).boolValue();
        return v instanceof StringValue && ((StringValue) v).boolValue();
    }

    /** The number under the key: a NumberValue's value, or a string's leading number; else 0. */
    public double getDouble(String key) {
        Object v = map.get(key);
        if (v instanceof NumberValue) return ((NumberValue) v).value;
        return v instanceof StringValue ? ((StringValue) v).getValue() : 0;
    }

    public long getLong(String key) {
        Object v = map.get(key);
        return v instanceof NumberValue ? ((NumberValue) v).longValue : (long) getDouble(key);
    }

    public int getInt(String key) { return (int) getLong(key); }

    public float getFloat(String key) { return (float) getDouble(key); }

    public Date getDate(String key) {
        Object v = map.get(key);
        return v instanceof DateValue ? ((DateValue) v).date : null;
    }

    public ConfigDictionary getDictionary(String key) { return (ConfigDictionary) map.get(key); }

    public JsonArray getArray(String key) { return (JsonArray) map.get(key); }

    public boolean containsKey(String key) { return map.containsKey(key); }

    public String[] allKeys() { return (String[]) map.keySet().toArray(new String[0]); }

    @Override void appendXml(StringBuilder sb, int depth) {
        indent(sb, depth);
        if (map.isEmpty()) {
            sb.append("<dict/>");
            return;
        }
        sb.append("<dict>\n");
        for (Map.Entry e : (Iterable<Map.Entry>) map.entrySet()) {
            JsonValue value = wrap(e.getValue());
            if (value == null) continue;
            element(sb, depth + 1, "key", String.valueOf(e.getKey()));
            sb.append('\n');
            value.appendXml(sb, depth + 1);
            sb.append('\n');
        }
        indent(sb, depth);
        sb.append("</dict>");
    }

    @Override public String toString() { return map.toString(); }

    @Override public boolean equals(Object o) {
        return o instanceof ConfigDictionary && map.equals(((ConfigDictionary) o).map);
    }

    @Override public int hashCode() { return map.hashCode(); }
}
