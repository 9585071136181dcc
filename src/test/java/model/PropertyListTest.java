/*
 * Unit tests for the model's property-list types. XmlParser builds trees of ConfigDictionary,
 * JsonArray and value objects from the MasterViews.plist resource or from JSON text, and
 * JsonWriter and toXml write them back out. The tests check typed getters with their defaults for
 * missing keys, round trips compared with equals, how put and putValue tell key from value by
 * argument type, and sortBy's multi-key order.
 */
package model;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

public class PropertyListTest {

    private static ConfigDictionary load() throws Exception {
        // The resource is resolved next to this class in the model package and closed by
        // try-with-resources.
        try (InputStream in = PropertyListTest.class.getResourceAsStream("MasterViews.plist")) {
            return (ConfigDictionary) XmlParser.parse(in);
        }
    }

    private static JsonValue reparse(String text) throws Exception {
        // Text is encoded as UTF-8 bytes before parsing.
        return XmlParser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsNestedTypedValues() throws Exception {
        ConfigDictionary root = load();
        ConfigDictionary home = root.getArray("viewItems").getDictionary(0);
        assertEquals("HomeViewController", home.getString("controllerName"));
        assertEquals("Snow & Lifts", home.getString("fragmentTitle"));
        assertTrue(home.getBoolean("rotatable"));
        assertFalse(root.getArray("viewItems").getDictionary(1).getBoolean("rotatable"));
        assertEquals(3, home.getInt("order"));
        // One stored value reads both as the int 3 and as the string "3".
        assertEquals("3", home.getString("order"));
        ConfigDictionary season = root.getDictionary("seasonDates");
        assertEquals(11, season.getInt("startMonth"));
        // startMonth is stored as a StringValue, and getInt still returns 11 by converting its
        // text.
        assertEquals(11, ((StringValue) season.get("startMonth")).intValue());
        assertEquals(-12.5, season.getDouble("northRotation"), 0);
        assertEquals(1733041800000L, root.getDate("pagesDate").getTime());
        assertArrayEquals(new byte[] {0, 1, 2, -1}, ((DataValue) root.get("icon")).bytes);
    }

    @Test
    public void writesAndReadsBackEqual() throws Exception {
        ConfigDictionary root = load();
        // Value comes first and key second; a Date, a float and a boolean are added so the round
        // trip covers those types.
        root.put(new Date(1700000000000L), "saved");
        root.put(2.5f, "drop");
        root.put(true, "trackEnabled");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonWriter.write(out, root);
        // What JsonWriter writes must parse back through XmlParser.parse into a tree equal to the
        // one written.
        JsonValue back = XmlParser.parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(root, back);
        // The same holds for the XML text from toXml, and for an empty array.
        assertEquals(root, reparse(((ConfigDictionary) back).toXml()));
        assertEquals(new JsonArray(), reparse(new JsonArray().toXml()));
    }

    @Test
    public void missingKeysReadAsNullZeroFalse() throws Exception {
        ConfigDictionary d = load();
        assertNull(d.get("none"));
        assertNull(d.getString("none"));
        // optString gives "" where getString gives null.
        assertEquals("", d.optString("none"));
        assertEquals(0, d.getInt("none"));
        assertEquals(0, d.getLong("none"));
        assertEquals(0f, d.getFloat("none"), 0);
        assertFalse(d.getBoolean("none"));
        assertNull(d.getDate("none"));
        assertNull(d.getDictionary("none"));
        assertNull(d.getArray("none"));
        // Setting a null value removes the key rather than storing null.
        d.setValue(null, "icon");
        assertFalse(d.containsKey("icon"));
    }

    @Test
    public void putTellsKeyAndValueApartByType() {
        ConfigDictionary d = new ConfigDictionary();
        // With two strings the value comes first, so "icon512" is stored under "image", while
        // put("count", 4) takes the string as the key.
        d.put("icon512", "image");
        d.put("count", 4);
        d.put(true, "enabled");
        // putValue accepts either order as well: key first with a StringValue here, value first
        // with a double below.
        d.putValue("name", new StringValue("Lift A"));
        d.putValue(1.5, "speed");
        assertEquals("icon512", d.getString("image"));
        assertEquals(4, d.getInt("count"));
        assertTrue(d.getBoolean("enabled"));
        assertEquals("Lift A", d.getString("name"));
        // The double 1.5 comes back as the text "1.5".
        assertEquals("1.5", d.getString("speed"));
    }

    @Test
    public void parsesAndWritesJson() {
        ConfigDictionary d = (ConfigDictionary) XmlParser.parseJson("{\"iconcode\":7,\"temp\":-2.5,\"open\":true,\"gone\":null,\"lifts\":[{\"name\":\"A\"}]}");
        // The whole number 7 stays INTEGER, so %s formats it as "7" and the name becomes "7.gif".
        assertEquals(NumberValue.INTEGER, ((NumberValue) d.get("iconcode")).type);
        assertEquals("7.gif", String.format("%s.gif", d.get("iconcode")));
        assertEquals(NumberValue.REAL, ((NumberValue) d.get("temp")).type);
        assertTrue(d.getBoolean("open"));
        // A JSON null leaves the key out altogether.
        assertFalse(d.containsKey("gone"));
        assertEquals("A", d.getArray("lifts").getDictionary(0).getString("name"));
        // JSON written by toJson parses back into an equal tree.
        assertEquals(d, XmlParser.parseJson(JsonWriter.toJson(d)));
    }

    @Test
    public void sortsByKeysInOrder() {
        JsonArray a = new JsonArray();
        String[][] rows = {{"a", "1"}, {"b", "5"}, {"a", "3"}};
        for (String[] row : rows) {
            ConfigDictionary d = new ConfigDictionary();
            // putString also takes the value first and the key second.
            d.putString(row[0], "order_by_column");
            d.putValue(Integer.parseInt(row[1]), "value");
            a.add(d);
        }
        // With false the order comes out descending, column first, then value: b(5) leads, then
        // the two a rows as 3 and 1.
        a.sortBy(false, "order_by_column", "value");
        assertEquals("5", a.getDictionary(0).getString("value"));
        assertEquals("3", a.getDictionary(1).getString("value"));
        assertEquals("1", a.getDictionary(2).getString("value"));
    }
}
