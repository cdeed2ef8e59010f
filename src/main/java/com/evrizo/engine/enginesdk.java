package com.evrizo.engine;

/**
 * Module-level functions of the native engine library.
 */
public class enginesdk {
  public static void setAndroidContext(Object context) {
    enginesdkJNI.setAndroidContext(context);
  }
}
