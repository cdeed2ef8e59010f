/*
 * Maps between the Java constants and the integers used by the native side: swigValue gives a
 * constant's number and swigToEnum gives the constant for a number.
 */
package com.evrizo.engine;

/**
 * State of the engine's connection to the server. Values follow declaration order from 0.
 */
public enum ConnectionState {
  ConnectionStateDisconnected,
  ConnectionStateConnecting,
  ConnectionStateConnected;

  private final int swigValue;

  private ConnectionState() {
    // Constants are built in declaration order, so the shared counter gives 0, 1 and 2.
    swigValue = SwigNext.next++;
  }

  public final int swigValue() {
    return swigValue;
  }

  public static ConnectionState swigToEnum(int swigValue) {
    ConnectionState[] swigValues = ConnectionState.class.getEnumConstants();
    // When the value is a valid index whose constant carries that value, as 2 for
    // ConnectionStateConnected, no scan is needed; otherwise every constant is checked, and 3 or
    // -1 ends in IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ConnectionState swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ConnectionState.class + " with value " + swigValue);
  }

  /**
   * The counter lives in a nested class because an enum constructor may not read the enum's own
   * non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
