package util;

import java.util.List;

/** String joining helpers. */
public final class StringUtils {
    private StringUtils() {}

    /** The parts joined in order; a StringBuilder part gives what it holds. */
    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    /** text followed by number ("type: " and 3 give "type: 3"). */
    public static String concat(int number, String text) {
        return text + number;
    }

    /** What sb holds, then value, then suffix. */
    public static String wrap(StringBuilder sb, String value, String suffix) {
        return sb.append(value).append(suffix).toString();
    }

    /** The element fromEnd places from the end of list (1 gives the last). */
    public static Object elementAt(List list, int fromEnd) {
        return list.get(list.size() - fromEnd);
    }
}
