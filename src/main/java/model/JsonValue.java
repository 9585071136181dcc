package model;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Base of the property-list values (dictionary, array, number, string, date, data). Every value
 * writes itself as an XML property list, which XmlParser reads back.
 */
public class JsonValue {

    public JsonValue() {}

    /** The value as an XML property-list document. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\">\n");
        appendXml(sb, 0);
        return sb.append("\n</plist>\n").toString();
    }

    /** Writes this value's element at the given depth; a value of no plist kind writes its text. */
    void appendXml(StringBuilder sb, int depth) {
        element(sb, depth, "string", toString());
    }

    static void indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) sb.append('\t');
    }

    static void element(StringBuilder sb, int depth, String tag, String text) {
        indent(sb, depth);
        sb.append('<').append(tag).append('>');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else sb.append(c);
        }
        sb.append("</").append(tag).append('>');
    }

    /** A Java value as a plist value: null stays null, a JsonValue stays as it is. */
    public static JsonValue wrap(Object o) {
        if (o == null || o instanceof JsonValue) return (JsonValue) o;
        if (o instanceof String) return new StringValue((String) o);
        if (o instanceof Boolean) return new NumberValue((Boolean) o);
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) return new NumberValue(((Number) o).longValue());
        if (o instanceof Number) return new NumberValue(((Number) o).doubleValue());
        if (o instanceof Date) return new DateValue((Date) o);
        if (o instanceof byte[]) return new DataValue((byte[]) o);
        if (o instanceof Object[]) {
            JsonArray array = new JsonArray();
            for (Object item : (Object[]) o) array.add(item);
            return array;
        }
        if (o instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) o) array.add(item);
            return array;
        }
        if (o instanceof Map) {
            ConfigDictionary dict = new ConfigDictionary();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) dict.put(String.valueOf(e.getKey()), e.getValue());
            return dict;
        }
        return new StringValue(o.toString());
    }
}
