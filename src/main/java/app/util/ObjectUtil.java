/*
 * equal holds for two nulls, the same reference, or equals. hash depends on the values and their
 * order.
 */
package app.util;

import java.util.Arrays;

/**
 * Null-safe equality and hashing of values.
 */
public final class ObjectUtil {

	private ObjectUtil() {
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	public static int hash(Object... values) {
		return Arrays.hashCode(values);
	}

}
