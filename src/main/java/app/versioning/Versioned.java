package app.versioning;

/**
 * A value of type T that belongs to a version of type V of the data it came from.
 */
public interface Versioned<T, V extends Comparable<V>> {
}
