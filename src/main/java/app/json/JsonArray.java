/*
 * Holds a JSON array as an ordered list of elements. It reads as a scalar only when it has exactly
 * one element: getAsBoolean and getAsString forward to getSingleElement, so ["x"] reads as "x".
 */
package app.json;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A class representing a JSON array. A JSON array contains zero or more {@link JsonElement}s.
 */
public final class JsonArray extends JsonElement implements Iterable<JsonElement> {
    public final ArrayList<JsonElement> elements;

    /**
     * Creates an empty JsonArray.
     */
    public JsonArray() {
        elements = new ArrayList<JsonElement>();
    }

    @Override
    public boolean getAsBoolean() {
        return getSingleElement().getAsBoolean();
    }

    @Override
    public boolean equals(Object o) {
        // Follows ArrayList.equals, so order matters: [1,2] and [2,1] are unequal.
        return o == this || (o instanceof  JsonArray && ((JsonArray)o).elements.equals(elements));
    }

    @Override
    public int hashCode() {
        return elements.hashCode();
    }

    @Override
    public Iterator<JsonElement> iterator() {
        return elements.iterator();
    }

    @Override
    public String getAsString() {
        return getSingleElement().getAsString();
    }

    public JsonElement getSingleElement() {
        int size = elements.size();
        // Any other size fails, empty included, with the actual size in the message; [1,2], for
        // example, gives "has size 2".
        if (size == 1) {
            return elements.get(0);
        }
        throw new IllegalStateException("Array must have size 1, but has size " + size);
    }
}
