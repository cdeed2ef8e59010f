/*
 * Lists sign-in failure causes as constants whose swigValue runs from 0 to 4 in declaration order.
 * swigValue() gives the integer for the engine, and swigToEnum converts an integer back.
 */
package com.evrizo.engine;

public enum SigningInFailure
{
  SigningInFailureUnknown, 
  SigningInFailureConnectionFailed, 
  SigningInFailureAuthenticationFailed, 
  SigningInFailureUserDisabled, 
  SigningInFailurePasswordExpired;

  private final int swigValue;

  public final int swigValue() { return this.swigValue; }

  /**
   * First tries the slot equal to the value, then scans every constant; swigToEnum(1) gives
   * SigningInFailureConnectionFailed, while -1 or 5 throws IllegalArgumentException.
   */
  public static SigningInFailure swigToEnum(int swigValue)
  {
    SigningInFailure[] swigValues = SigningInFailure.class.getEnumConstants();
    if ((swigValue < swigValues.length) && (swigValue >= 0) && (swigValues[swigValue].swigValue == swigValue))
    {
      return swigValues[swigValue];
    }
    for (SigningInFailure swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SigningInFailure.class + " with value " + swigValue);
  }

  private SigningInFailure()
  {
    this.swigValue = SwigNext.next++; } 
  /**
   * An explicit value resets the counter, so a later constant without one continues at value + 1.
   */
  private SigningInFailure(int swigValue) { this.swigValue = swigValue;
    SwigNext.next = swigValue + 1; } 
  private SigningInFailure(SigningInFailure swigEnum) {
    this.swigValue = swigEnum.swigValue; SwigNext.next = (this.swigValue + 1);
  }
  private static class SwigNext { private static int next = 0; }

}
