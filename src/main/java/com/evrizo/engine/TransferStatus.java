/*
 * Pairs each transfer outcome with an int, swigValue, and turns ints back into constants with
 * swigToEnum; the no-argument constructor numbers the two constants 0 and 1 in declaration order.
 */
package com.evrizo.engine;

public enum TransferStatus {
  TransferSucceeded,
  TransferFailed;

  /**
   * Enum constructors may not read the enum's own non-constant static fields, so the running
   * counter lives in this nested holder.
   */
  private static class SwigNext {
    private static int next = 0;
  }

  /**
   * Tries the value as an array index first, then scans all constants; 1 returns TransferFailed
   * directly, while 5 throws IllegalArgumentException.
   */
  public static TransferStatus swigToEnum(int swigValue) {
    TransferStatus[] swigValues = TransferStatus.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TransferStatus swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TransferStatus.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TransferStatus() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TransferStatus(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TransferStatus(TransferStatus swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  public final int swigValue() {
    return swigValue;
  }

  private final int swigValue;

}
