package components;

/**
 * A library's name and version, as it appears in the user agent.
 */
public final class LibraryDescriptor {
    private final String name;
    private final String version;

    private LibraryDescriptor(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static LibraryDescriptor create(String name, String version) {
        return new LibraryDescriptor(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
