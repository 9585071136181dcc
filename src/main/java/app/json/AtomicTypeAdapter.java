/*
 * Adapts JSON values for three targets through a delegate adapter, chosen by kind. Kind 0 reads
 * one number into an AtomicLong. Kind 1 reads a JSON array of numbers into an AtomicLongArray. Any
 * other kind turns a JSON null into Java null and otherwise leaves reading to the delegate.
 */
package app.json;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import app.json.stream.JsonReadException;
import app.json.stream.JsonReader;

public final class AtomicTypeAdapter extends TypeAdapter {
    public final int kind;
    public final TypeAdapter delegate;

    public AtomicTypeAdapter(TypeAdapter delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public Object read(JsonReader in) throws MalformedURLException, UnknownHostException, JsonReadException {
        switch (kind) {
            case 0 -> {
                Number value = (Number) delegate.read(in);
                // Only the long value is kept, so a fractional number such as 2.7 becomes 2.
                return new AtomicLong(value.longValue());
            }

            case 1 -> {
                // An AtomicLongArray needs its length up front, so the values are gathered in a
                // list first and then copied. An empty JSON array gives a length-0 array.
                List<Long> list = new ArrayList<Long>();
                in.beginArray();
                while (in.hasNext()) {
                    long value = ((Number) delegate.read(in)).longValue();
                    list.add(value);
                }
                in.endArray();
                int length = list.size();
                AtomicLongArray array = new AtomicLongArray(length);
                for (int i = 0; i < length; ++i) {
                    array.set(i, list.get(i));
                }
                return array;
            }

            default -> {
                /*token 9 is a JSON null*/
                if (in.peek() == 9) {
                    in.nextNull();
                    return null;
                }
                return delegate.read(in);
            }
        }
    }
}
