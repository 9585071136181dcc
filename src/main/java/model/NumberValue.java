/*
 * Keeps both a long and a double view of every number. type decides which view is written, printed
 * and matched.
 */
package model;

/** A number or boolean value (NSNumber): type 0 integer, 1 real, 2 boolean. */
public class NumberValue extends JsonValue {
    public static final int INTEGER = 0, REAL = 1, BOOLEAN = 2;

    public final int type;
    public final long longValue;
    public final double value;

    public NumberValue(int value) {
        this((long) value);
    }

    public NumberValue(long value) {
        this(INTEGER, value, value);
    }

    public NumberValue(double value) {
        // The cast truncates toward zero: 2.9 gives longValue 2, and -2.9 gives -2.
        this(REAL, (long) value, value);
    }

    public NumberValue(boolean value) {
        this(BOOLEAN, value ? 1 : 0, value ? 1 : 0);
    }

    private NumberValue(int type, long longValue, double value) {
        this.type = type;
        this.longValue = longValue;
        this.value = value;
    }

    public boolean boolValue() { return value != 0; }

    @Override void appendXml(StringBuilder sb, int depth) {
        if (type == BOOLEAN) {
            indent(sb, depth);
            sb.append(boolValue() ? "<true/>" : "<false/>");
        } else {
            element(sb, depth, type == INTEGER ? "integer" : "real", toString());
        }
    }

    @Override public String toString() {
        return type == INTEGER ? String.valueOf(longValue) : type == REAL ? String.valueOf(value) : String.valueOf(boolValue());
    }

    @Override public boolean equals(Object o) {
        // The type is compared as well, so integer 1, real 1.0 and true are three unequal values.
        return o instanceof NumberValue && ((NumberValue) o).type == type && ((NumberValue) o).value == value && ((NumberValue) o).longValue == longValue;
    }

    @Override public int hashCode() { return Double.hashCode(value) + type; }
}
