package model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A string value (NSString); numbers kept as text are read through it. */
public class StringValue extends JsonValue {
    private static final Pattern LEADING_NUMBER = Pattern.compile("^\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    public final String content;

    public StringValue(String content) {
        this.content = content;
    }

    /** The leading number of the text, 0 when it starts with none. */
    public double getValue() {
        Matcher m = LEADING_NUMBER.matcher(content);
        return m.find() ? Double.parseDouble(m.group().trim()) : 0;
    }

    public float floatValue() { return (float) getValue(); }

    public int intValue() { return (int) getValue(); }

    /** True when the text starts with Y, y, T, t or a nonzero digit after any sign and zeros. */
    public boolean boolValue() {
        String s = content.trim().replaceFirst("^[+-]?0*", "");
        return !s.isEmpty() && "YyTt123456789".indexOf(s.charAt(0)) >= 0;
    }

    @Override void appendXml(StringBuilder sb, int depth) {
        element(sb, depth, "string", content);
    }

    @Override public String toString() { return content; }

    @Override public boolean equals(Object o) {
        return o instanceof StringValue && content.equals(((StringValue) o).content);
    }

    @Override public int hashCode() { return content.hashCode(); }
}
