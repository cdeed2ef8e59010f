/*
 * Lists sign-out reasons as constants whose swigValue runs from 0 to 4 in declaration order.
 * swigValue() supplies the integer, and swigToEnum maps an integer back.
 */
package com.evrizo.engine;

public enum SignoutReason
{
  SignoutReasonUnknown, 
  SignoutReasonConnectionFailed, 
  SignoutReasonAuthenticationFailed, 
  SignoutReasonUserDisabled, 
  SignoutReasonPasswordExpired;

  private final int swigValue;

  public final int swigValue() { return this.swigValue; }

  /**
   * The fast path indexes directly when that slot carries the value, otherwise it scans;
   * swigToEnum(4) gives SignoutReasonPasswordExpired, and 9 throws IllegalArgumentException.
   */
  public static SignoutReason swigToEnum(int swigValue)
  {
    SignoutReason[] swigValues = SignoutReason.class.getEnumConstants();
    if ((swigValue < swigValues.length) && (swigValue >= 0) && (swigValues[swigValue].swigValue == swigValue))
    {
      return swigValues[swigValue];
    }
    for (SignoutReason swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SignoutReason.class + " with value " + swigValue);
  }

  private SignoutReason()
  {
    this.swigValue = SwigNext.next++; } 
  private SignoutReason(int swigValue) { this.swigValue = swigValue;
    SwigNext.next = swigValue + 1; } 
  private SignoutReason(SignoutReason swigEnum) {
    this.swigValue = swigEnum.swigValue; SwigNext.next = (this.swigValue + 1);
  }
  /**
   * The counter is nested because enum constructors cannot read the enum's own static fields.
   */
  private static class SwigNext { private static int next = 0; }

}
