package components;

/**
 * Reports the Kotlin runtime version as a string, or null when Kotlin classes are missing at
 * runtime.
 */
public final class LibraryVersion {
  public static String getVersion() {
    try {
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError noClassDefError) {
      return null;
    }
  }
}
