package util;

import java.util.Arrays;

/**
 * Null-safe string checks, comparison and joining.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * True when both are null or both hold the same characters.
     */
    public static boolean equals(CharSequence first, CharSequence second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return first.toString().equals(second.toString());
    }

    public static boolean isEqual(CharSequence first, CharSequence second) {
        return equals(first, second);
    }

    /**
     * The elements' String.valueOf joined with the separator; null gives null.
     */
    public static String join(Object[] elements, String separator) {
        if (elements == null) {
            return null;
        }
        return join(Arrays.asList(elements), separator);
    }

    public static String join(Iterable<?> elements, String separator) {
        if (elements == null) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (Object element : elements) {
            if (!first) {
                joined.append(separator);
            }
            joined.append(element);
            first = false;
        }
        return joined.toString();
    }
}
