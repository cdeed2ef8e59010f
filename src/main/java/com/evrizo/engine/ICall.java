/*
 * Wraps a native call pointer and defines the numeric enums the native side uses for call state,
 * DTMF tone, failure and termination reason. Every enum numbers its constants from 0 in
 * declaration order through its own SwigNext counter, and swigToEnum turns a native number back
 * into a constant. CallService converts these constants to its own enums by name, not by number.
 */
package com.evrizo.engine;

/**
 * Base of Call. It holds the native handle and the enums that describe a call.
 */
public class ICall {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected ICall(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ICall obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Repeat calls do nothing because the first call zeroes the pointer. The native delete runs only
   * when this object owned it, and synchronized stops a concurrent finalize from running it a
   * second time.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_ICall(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static enum CallState {
    Idle,
    Connecting,
    Calling,
    Ringing,
    Answering,
    Declining,
    Declined,
    Connected,
    OnHold,
    Holding,
    Resuming,
    BlindTransferring,
    AttendedTransferring,
    Conferencing,
    Disconnecting,
    RemoteHold,
    Disconnected,
    Terminated,
    Failed;

    private final int swigValue;

    /**
     * Each constant takes the next counter value as it is built, so Idle is 0, Ringing 3,
     * Connected 7 and Failed 18.
     */
    private CallState() {
      swigValue = SwigNext.next++;
    }

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Fast path: when the value is a valid index and the constant there carries that value, that
     * constant is returned directly; for example 3 finds Ringing at index 3. Because values here
     * equal positions, every value from 0 to 18 takes this path.
     */
    public static CallState swigToEnum(int swigValue) {
      CallState[] swigValues = CallState.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      // Fallback search by stored value; nothing matches 19 or -1, so they reach the exception
      // below.
      for (CallState swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CallState.class + " with value " + swigValue);
    }

    /**
     * The counter sits in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields; one counter per enum starts each numbering at 0.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

  public static enum DtmfTone {
    Tone0,
    Tone1,
    Tone2,
    Tone3,
    Tone4,
    Tone5,
    Tone6,
    Tone7,
    Tone8,
    Tone9,
    ToneStar,
    ToneHash;

    private final int swigValue;

    private DtmfTone() {
      swigValue = SwigNext.next++;
    }

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Same lookup as CallState: Tone0 to Tone9 are 0 to 9, ToneStar is 10 and ToneHash is 11, so
     * 12 throws.
     */
    public static DtmfTone swigToEnum(int swigValue) {
      DtmfTone[] swigValues = DtmfTone.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (DtmfTone swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + DtmfTone.class + " with value " + swigValue);
    }

    private static class SwigNext {
      private static int next = 0;
    }
  }

  public static enum CallFailure {
    None,
    Busy,
    NotFound,
    Declined,
    Timeout,
    Unavailable,
    NetworkError,
    Unknown;

    private final int swigValue;

    private CallFailure() {
      swigValue = SwigNext.next++;
    }

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Same lookup: None is 0 and Unknown is 7, so 8 throws.
     */
    public static CallFailure swigToEnum(int swigValue) {
      CallFailure[] swigValues = CallFailure.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (CallFailure swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + CallFailure.class + " with value " + swigValue);
    }

    private static class SwigNext {
      private static int next = 0;
    }
  }

  public static enum TerminatedReason {
    Unknown,
    LocalHangup,
    RemoteHangup,
    Declined,
    Transferred,
    Failed,
    Cancelled;

    private final int swigValue;

    private TerminatedReason() {
      swigValue = SwigNext.next++;
    }

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Same lookup: Unknown is 0 and Cancelled is 6, so 7 throws.
     */
    public static TerminatedReason swigToEnum(int swigValue) {
      TerminatedReason[] swigValues = TerminatedReason.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (TerminatedReason swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + TerminatedReason.class + " with value " + swigValue);
    }

    private static class SwigNext {
      private static int next = 0;
    }
  }

  public static enum TerminatedReasonCause {
    Unknown,
    AnsweredElsewhere,
    DeclinedElsewhere,
    Timeout,
    Merged;

    private final int swigValue;

    private TerminatedReasonCause() {
      swigValue = SwigNext.next++;
    }

    public final int swigValue() {
      return swigValue;
    }

    /**
     * Same lookup: Unknown is 0 and Merged is 4, so 5 throws.
     */
    public static TerminatedReasonCause swigToEnum(int swigValue) {
      TerminatedReasonCause[] swigValues = TerminatedReasonCause.class.getEnumConstants();
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (TerminatedReasonCause swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      throw new IllegalArgumentException("No enum " + TerminatedReasonCause.class + " with value " + swigValue);
    }

    private static class SwigNext {
      private static int next = 0;
    }
  }
}
