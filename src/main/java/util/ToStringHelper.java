/*
 * Appends name=value pairs after the simple class name, putting ", " before every pair except the
 * first; for a class named Foo, add("id", 7).add("x", null) gives "Foo{id=7, x=null}".
 */
package util;

/**
 * Builds "SimpleClassName{name=value, name=value}" for toString methods.
 */
public class ToStringHelper {

    private final StringBuilder builder;
    private boolean first = true;

    public ToStringHelper(Object self) {
        builder = new StringBuilder(self.getClass().getSimpleName()).append('{');
    }

    public ToStringHelper add(String name, Object value) {
        if (!first) {
            builder.append(", ");
        }
        first = false;
        builder.append(name).append('=').append(value);
        return this;
    }

    @Override
    public String toString() {
        return builder.toString() + '}';
    }
}
