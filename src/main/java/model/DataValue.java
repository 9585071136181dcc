package model;

import java.util.Arrays;
import java.util.Base64;

/** A data value (NSData); written in XML as base64. Track samples subclass it. */
public class DataValue extends JsonValue {
    public byte[] bytes;

    public DataValue() {}

    public DataValue(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override void appendXml(StringBuilder sb, int depth) {
        element(sb, depth, "data", Base64.getEncoder().encodeToString(bytes == null ? new byte[0] : bytes));
    }

    @Override public boolean equals(Object o) {
        return o instanceof DataValue && Arrays.equals(bytes, ((DataValue) o).bytes);
    }

    @Override public int hashCode() { return Arrays.hashCode(bytes); }
}
