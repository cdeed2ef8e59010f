package app.util;

/**
 * Argument and state checks that throw at the caller's line.
 */
public final class Checks {

	private Checks() {
	}

	public static <T> T checkNotNull(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	public static void checkState(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}

}
