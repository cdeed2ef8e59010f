package components;

public final class LibraryVersion {
  public static String getVersion() {
    try {
      return fc.d_2.f.toString();
    } catch (NoClassDefFoundError noClassDefError) {
      return null;
    }
  }
}
