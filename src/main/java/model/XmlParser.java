/*
 * Turns property-list XML and JSON text into the same tree of model values: ConfigDictionary,
 * JsonArray, StringValue, NumberValue, DateValue and DataValue. parse builds a DOM with a builder
 * made from the shared factory, steps inside a plist wrapper to its first element, and value then
 * recurses over child elements, using firstElement to skip the text and other non-element nodes
 * between them. parseJson hands Gson's parsed tree to fromJson, which recurses in the same shape.
 */
package model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Reads XML property lists, as JsonValue.toXml writes them, and JSON text into the same values. */
public class XmlParser {
    public static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    /** The root value of a property-list document (the element inside plist). */
    public static JsonValue parse(InputStream in) throws Exception {
        DocumentBuilder builder;
        // Only the builder's creation touches the static factory, so only that step is locked; the
        // builder itself belongs to this call alone.
        synchronized (factory) {
            builder = factory.newDocumentBuilder();
        }
        // The plist DOCTYPE names Apple's DTD: it is never fetched.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Element root = builder.parse(in).getDocumentElement();
        // A document whose root is not plist is read as a value itself, so a bare dict or array
        // document parses too.
        if (!"plist".equals(root.getTagName())) return value(root);
        Element first = firstElement(root.getFirstChild());
        // A plist with no element inside gives null rather than an exception.
        return first == null ? null : value(first);
    }

    /**
     * Gives n itself when it is an element, otherwise its next element sibling, or null when none
     * is left; indentation whitespace between elements is skipped this way.
     */
    private static Element firstElement(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static JsonValue value(Element e) throws Exception {
        String tag = e.getTagName();
        switch (tag) {
            case "dict": {
                ConfigDictionary dict = new ConfigDictionary();
                // A dict's children alternate key and value: each pass takes a key, the next
                // element as its value, and the element after that as the next key. The key's tag
                // is not checked, only its text is used, and a trailing key with no value ends the
                // loop and is dropped.
                for (Element k = firstElement(e.getFirstChild()); k != null; ) {
                    Element v = firstElement(k.getNextSibling());
                    if (v == null) break;
                    dict.put(k.getTextContent(), value(v));
                    k = firstElement(v.getNextSibling());
                }
                return dict;
            }
            case "array": {
                JsonArray array = new JsonArray();
                for (Element v = firstElement(e.getFirstChild()); v != null; v = firstElement(v.getNextSibling())) array.add(value(v));
                return array;
            }
            case "string": return new StringValue(e.getTextContent());
            // A malformed or out-of-range number throws here, and the exception fails the whole
            // parse.
            case "integer": return new NumberValue(Long.parseLong(e.getTextContent().trim()));
            case "real": return new NumberValue(Double.parseDouble(e.getTextContent().trim()));
            case "true": return new NumberValue(true);
            case "false": return new NumberValue(false);
            case "date": return new DateValue(DateValue.parse(e.getTextContent()));
            // The MIME decoder skips line breaks, so base64 wrapped over several lines decodes.
            case "data": return new DataValue(Base64.getMimeDecoder().decode(e.getTextContent().trim()));
            default: throw new IllegalArgumentException("Not a property-list element: " + tag);
        }
    }

    /**
     * The value of a JSON text: object to ConfigDictionary, array to JsonArray, string to
     * StringValue, a whole number to an integer NumberValue, another number to a real one,
     * true/false to a boolean one; a null is left out.
     */
    public static JsonValue parseJson(String text) {
        return fromJson(JsonParser.parseString(text));
    }

    private static JsonValue fromJson(JsonElement e) {
        if (e.isJsonObject()) {
            ConfigDictionary dict = new ConfigDictionary();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) dict.put(entry.getKey(), fromJson(entry.getValue()));
            return dict;
        }
        if (e.isJsonArray()) {
            JsonArray array = new JsonArray(e.getAsJsonArray().size());
            for (JsonElement item : e.getAsJsonArray()) {
                JsonValue v = fromJson(item);
                // Nulls are dropped from arrays, so later items move up: [1, null, 2] gives two
                // items.
                if (v != null) array.add(v);
            }
            return array;
        }
        if (!e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return new NumberValue(p.getAsBoolean());
        if (p.isString()) return new StringValue(p.getAsString());
        String s = p.getAsString();
        // An optional minus and 1 to 18 digits always fit a long, so parseLong cannot overflow
        // here; 42 gives an integer, while 42.5, 1e3 or a 19-digit number give a real.
        return s.matches("-?\\d{1,18}") ? new NumberValue(Long.parseLong(s)) : new NumberValue(p.getAsDouble());
    }
}
