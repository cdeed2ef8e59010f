package components;

import android.content.Context;

import n7.q_2;

public class LibraryComponents {
    /**
     * The descriptor's version comes from extractor applied to the Context when the factory lambda
     * runs. createVersionComponent instead fixes the version up front.
     */
    public static n7.d_2<?> createWithContext(String name, ValueExtractor<Context> extractor) {
        return n7.d_2.j(LibraryDescriptor.class)
                .b(q_2.j(Context.class))
                .f(container ->
                        createFromContext(name, extractor, container)
                )
                .d();
    }

    public static n7.d_2<?> createVersionComponent(String name, String version) {
        return n7.d_2.i(LibraryDescriptor.create(name, version),
                LibraryDescriptor.class);
    }

    private static LibraryDescriptor createFromContext(String libraryName,
                                                            ValueExtractor extractor,
                                                             n7.e_2 container) {
        Context context = (Context) container.a(Context.class);

        return LibraryDescriptor.create(libraryName, extractor.extract(context));
    }

    /**
     * Turns a value such as the Context into the version string passed to
     * LibraryDescriptor.create.
     */
    public interface ValueExtractor<T> {
        String extract(T value);
    }
}
