/*
 * Maps the engine's request-state integers to Java constants. IDLE, IN_PROGRESS and DONE take
 * swigValue 0, 1 and 2 from the counter in declaration order.
 */
package com.evrizo.engine;

public enum RequestStatus
{
  IDLE, 
  IN_PROGRESS, 
  DONE;

  private final int swigValue;

  public final int swigValue() { return this.swigValue; }

  /**
   * First tries the array slot equal to the value, then scans every constant; swigToEnum(2) gives
   * DONE, and swigToEnum(3) throws IllegalArgumentException.
   */
  public static RequestStatus swigToEnum(int swigValue)
  {
    RequestStatus[] swigValues = RequestStatus.class.getEnumConstants();
    if ((swigValue < swigValues.length) && (swigValue >= 0) && (swigValues[swigValue].swigValue == swigValue))
    {
      return swigValues[swigValue];
    }
    for (RequestStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RequestStatus.class + " with value " + swigValue);
  }

  private RequestStatus()
  {
    this.swigValue = SwigNext.next++; } 
  private RequestStatus(int swigValue) { this.swigValue = swigValue;
    SwigNext.next = swigValue + 1; } 
  private RequestStatus(RequestStatus swigEnum) {
    this.swigValue = swigEnum.swigValue; SwigNext.next = (this.swigValue + 1);
  }
  /**
   * The counter sits in a nested class because an enum constructor may not read the enum's own
   * non-constant static fields.
   */
  private static class SwigNext { private static int next = 0; }

}
