/*
 * Integer-coded conference request kinds. Constants with no explicit value take SwigNext.next++,
 * giving Add 0, Remove 1 and Leave 2, and swigToEnum maps a code back to its constant.
 */
package com.evrizo.engine;

public enum CallConferenceRequest {
  CallConferenceRequestAdd,
  CallConferenceRequestRemove,
  CallConferenceRequestLeave;

  public final int swigValue() {
    return swigValue;
  }

  public static CallConferenceRequest swigToEnum(int swigValue) {
    CallConferenceRequest[] swigValues = CallConferenceRequest.class.getEnumConstants();
    // Fast path when the code equals a position; for example, 1 hits CallConferenceRequestRemove.
    // Otherwise the loop scans all constants, and an unknown code such as 5 throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (CallConferenceRequest swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + CallConferenceRequest.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private CallConferenceRequest() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private CallConferenceRequest(int swigValue) {
    this.swigValue = swigValue;
    // Later constants without a value continue numbering from here.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private CallConferenceRequest(CallConferenceRequest swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Kept in a nested class because enum constructors may not read the enum's own static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
