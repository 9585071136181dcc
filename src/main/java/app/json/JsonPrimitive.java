/*
 * Wraps one non-null Boolean, Number or String and converts it on demand. Integral numbers of any
 * width compare and hash by their long value, BigInteger keeps full precision, BigDecimal pairs
 * compare by numeric value, and other numbers compare as doubles. Strings become numbers only when
 * asked, through LazilyParsedNumber.
 */
package app.json;

import app.json.internal.LazilyParsedNumber;
import app.json.internal.NumberUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/**
 * A class representing a Json primitive value. A primitive value
 * is either a String, a Java primitive, or a Java primitive
 * wrapper type.
 */
public final class JsonPrimitive extends JsonElement {
    /**
     * Never null, since each constructor passes its argument through Objects.requireNonNull and
     * throws NullPointerException on null.
     */
    public final Serializable value;

    public JsonPrimitive(Boolean bool) {
        value = Objects.requireNonNull(bool);
    }

    public JsonPrimitive(Number number) {
        value = Objects.requireNonNull(number);
    }

    public JsonPrimitive(String string) {
        value = Objects.requireNonNull(string);
    }

    /**
     * Only fixed-point types count, so a Double holding 3.0 is not integral.
     */
    public static boolean isIntegral(JsonPrimitive primitive) {
        Serializable value = primitive.value;
        if (value instanceof Number) {
            Number number = (Number) value;
            return number instanceof BigInteger || number instanceof Long || number instanceof Integer
                    || number instanceof Short || number instanceof Byte;
        }
        return false;
    }

    @Override
    public boolean getAsBoolean() {
        if (value instanceof Boolean) return (Boolean)value;
        // Anything except a Boolean goes through its text, so "TRUE" gives true but the number 1
        // gives "1" and so false.
        return Boolean.parseBoolean(getAsString());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        JsonPrimitive other = (JsonPrimitive)obj;
        Serializable otherValue = other.value;
        if (value == null) return otherValue == null;

        // For example, Integer 5 and Long 5 are equal here. BigInteger values are compared whole,
        // because longValue would drop their high bits.
        if (isIntegral(this) && isIntegral(other)) {
            if (value instanceof BigInteger || otherValue instanceof BigInteger) return getAsBigInteger().equals(other.getAsBigInteger());
            return getAsNumber().longValue() == other.getAsNumber().longValue();
        }

        if (value instanceof Number && otherValue instanceof Number) {
            // compareTo ignores scale, so 1.0 and 1.00 are equal, unlike with BigDecimal.equals.
            if (value instanceof BigDecimal && otherValue instanceof BigDecimal) {
                BigDecimal bigThis = value instanceof BigDecimal ? (BigDecimal) value : NumberUtils.parseBigDecimal(getAsString());
                BigDecimal bigOther = otherValue instanceof BigDecimal ? (BigDecimal) otherValue : NumberUtils.parseBigDecimal(other.getAsString());

                return bigThis.compareTo(bigOther) == 0;
            }
            // Mixed number types are compared as doubles, so Integer 1 and Double 1.0 are equal.
            // NaN is made equal to NaN because == is false for NaN.
            double doubleThis = getAsNumber().doubleValue();
            double doubleOther = other.getAsNumber().doubleValue();
            return doubleThis == doubleOther || (Double.isNaN(doubleThis) && Double.isNaN(doubleOther));
        }
        // Mixed kinds fall through to value.equals, so the string "1" and the number 1 are
        // unequal.
        return value.equals(otherValue);
    }

    @Override
    public int hashCode() {
        if (value == null) return 31;

        if (isIntegral(this)) {
            long value = getAsNumber().longValue();
            // Folds the high 32 bits into the low ones, the same formula Long.hashCode uses, so
            // any integral types holding the same value hash alike.
            return (int)(value ^ (value >>> 32));
        }
        if (value instanceof Number) {
            long value = Double.doubleToLongBits(getAsNumber().doubleValue());
            return (int)(value ^ (value >>> 32));
        }
        return value.hashCode();
    }

    @Override
    public String getAsString() {
        if (value instanceof String) return (String)value;
        if (value instanceof Number) return getAsNumber().toString();
        if (value instanceof Boolean) return ((Boolean)value).toString();

        throw new AssertionError("Unexpected value type: " + value.getClass());
    }

    public BigInteger getAsBigInteger() {
        if (value instanceof BigInteger) return (BigInteger)value;
        // Widens any smaller integral type through its long value without loss.
        if (isIntegral(this)) return BigInteger.valueOf(getAsNumber().longValue());

        // Non-integral values are parsed from their text, so the text must be an integer such as
        // "42"; "1.5" cannot become a BigInteger.
        String s = getAsString();
        NumberUtils.checkNumberString(s);
        return new BigInteger(s);
    }

    public Number getAsNumber() {
        if (value instanceof Number) return (Number)value;
        // The string is wrapped, not parsed now, so bad text fails only when a numeric value is
        // requested; a Boolean gets no such wrapping and throws.
        if (value instanceof String) return new LazilyParsedNumber((String)value);
        throw new UnsupportedOperationException("Primitive is neither a number nor a string");
    }
}
