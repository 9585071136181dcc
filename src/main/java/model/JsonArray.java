/*
 * An ordered list of property-list values held in a raw ArrayList. add passes plain Java values
 * through JsonValue.wrap before storing them. The typed getters cast what they find, so an element
 * of another kind throws ClassCastException. appendXml and JsonWriter both walk items, writing
 * each element one level deeper.
 */
package model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** An array value (NSArray), its elements in items. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JsonArray extends JsonValue {
    // Public and raw, so code that adds here directly skips wrap; appendXml wraps each item again
    // for that reason.
    public final ArrayList items;

    public JsonArray() {
        this(10);
    }

    public JsonArray(int capacity) {
        items = new ArrayList(capacity);
    }

    public JsonArray(JsonValue... elements) {
        // Elements are stored as given, without wrap; a null element stays in the list and
        // appendXml skips it.
        this(elements.length);
        Collections.addAll(items, elements);
    }

    public JsonValue get(int i) { return (JsonValue) items.get(i); }

    public ConfigDictionary getDictionary(int i) { return (ConfigDictionary) items.get(i); }

    public String getString(int i) {
        Object o = items.get(i);
        return o == null ? null : o.toString();
    }

    // Returns null for an empty list instead of the IndexOutOfBoundsException that get(size - 1)
    // would throw.
    public JsonValue last() { return items.isEmpty() ? null : get(items.size() - 1); }

    /** Appends a value; a plain Java value is wrapped as in JsonValue.wrap. */
    public void add(Object value) { items.add(wrap(value)); }

    public Object remove(int i) { return items.remove(i); }

    // Matches by equals, which the value classes define by content: a new NumberValue(3) removes a
    // stored integer 3.
    public boolean remove(Object o) { return items.remove(o); }

    public void clear() { items.clear(); }

    public int size() { return items.size(); }

    /**
     * Sorts dictionary elements by the value under the first key, ties by the next key, and so
     * on; ascending or descending. Numbers compare by value, dates by time, anything else by text;
     * a missing value comes first.
     */
    public void sortBy(final boolean ascending, final String... keys) {
        // Collections.sort is stable, so elements that are equal on every key keep their order;
        // every element must be a ConfigDictionary or the cast throws.
        Collections.sort(items, new Comparator() {
            @Override public int compare(Object a, Object b) {
                for (String key : keys) {
                    int c = compareValues(((ConfigDictionary) a).get(key), ((ConfigDictionary) b).get(key));
                    // Descending negates the whole result, so missing values then come last.
                    if (c != 0) return ascending ? c : -c;
                }
                return 0;
            }
        });
    }

    static int compareValues(JsonValue a, JsonValue b) {
        if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
        // Mixed kinds compare as text: a number 10 against a string "9" compares "10" with "9", so
        // 10 sorts first.
        if (a instanceof NumberValue && b instanceof NumberValue) return Double.compare(((NumberValue) a).value, ((NumberValue) b).value);
        if (a instanceof DateValue && b instanceof DateValue) return ((DateValue) a).date.compareTo(((DateValue) b).date);
        return a.toString().compareTo(b.toString());
    }

    @Override void appendXml(StringBuilder sb, int depth) {
        indent(sb, depth);
        if (items.isEmpty()) {
            sb.append("<array/>");
            return;
        }
        sb.append("<array>\n");
        for (Object item : items) {
            JsonValue value = wrap(item);
            // An array holding only nulls therefore writes an open and a close tag with nothing
            // between, not <array/>.
            if (value == null) continue;
            value.appendXml(sb, depth + 1);
            sb.append('\n');
        }
        indent(sb, depth);
        sb.append("</array>");
    }

    @Override public String toString() { return items.toString(); }

    @Override public boolean equals(Object o) {
        return o instanceof JsonArray && items.equals(((JsonArray) o).items);
    }

    @Override public int hashCode() { return items.hashCode(); }
}
