/*
 * Builds dependency-injection components that each contribute one LibraryDescriptor to a shared
 * set. One variant fixes name and version up front; the other declares a required Context and
 * computes the version from it through a ValueExtractor when the container builds the component.
 */
package components;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryComponents {
    public static Component<?> createWithContext(String name, ValueExtractor<Context> extractor) {
        return Component.intoSetBuilder(LibraryDescriptor.class)
                .add(Dependency.required(Context.class))
                .factory(container ->
                        createFromContext(name, extractor, container)
                )
                .build();
    }

    public static Component<?> createVersionComponent(String name, String version) {
        return Component.intoSet(LibraryDescriptor.create(name, version),
                LibraryDescriptor.class);
    }

    private static LibraryDescriptor createFromContext(String libraryName,
                                                            ValueExtractor extractor,
                                                             ComponentContainer container) {
        // Available because the component declared Context as a required dependency, which the
        // container resolves before calling the factory.
        Context context = container.get(Context.class);

        return LibraryDescriptor.create(libraryName, extractor.extract(context));
    }

    /**
     * Turns an input value, here the Context, into the version string placed in the descriptor.
     */
    public interface ValueExtractor<T> {
        String extract(T value);
    }
}
