/*
 * Models a conference meeting behind a handle. String, timeout and frequency fields are read and
 * written through paired getters and setters on enginesdkJNI. The nested Organizer and Participant
 * wrappers hold the people attached to the meeting, and Frequency converts between Java constants
 * and the int used across the boundary. Getters returning StringVector, Organizer or Participants
 * wrap handles without ownership, so deleting those results frees nothing. The public no-argument
 * constructors of Conference, Organizer and Participant create owned handles.
 */
package com.evrizo.engine;

public class Conference {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Conference(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Conference obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        enginesdkJNI.delete_Conference(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public Conference() {
    this(enginesdkJNI.new_Conference(), true);
  }

  public String getMeetId() {
    return enginesdkJNI.Conference_getMeetId(swigCPtr, this);
  }

  public String getId() {
    return enginesdkJNI.Conference_getId(swigCPtr, this);
  }

  public String getName() {
    return enginesdkJNI.Conference_getName(swigCPtr, this);
  }

  public String getMeetingNote() {
    return enginesdkJNI.Conference_getMeetingNote(swigCPtr, this);
  }

  public String getStartTime() {
    return enginesdkJNI.Conference_getStartTime(swigCPtr, this);
  }

  public String getEndTime() {
    return enginesdkJNI.Conference_getEndTime(swigCPtr, this);
  }

  public StringVector getDialInNumbers() {
    // Wrapped with ownership false, so the vector's delete only zeroes its own pointer.
    return new StringVector(enginesdkJNI.Conference_getDialInNumbers(swigCPtr, this), false);
  }

  public String getPincode() {
    return enginesdkJNI.Conference_getPincode(swigCPtr, this);
  }

  public String getBinderId() {
    return enginesdkJNI.Conference_getBinderId(swigCPtr, this);
  }

  public Frequency getFrequency() {
    // The int from enginesdkJNI is mapped back by swigToEnum, which throws
    // IllegalArgumentException when no constant matches.
    return Frequency.swigToEnum(enginesdkJNI.Conference_getFrequency(swigCPtr, this));
  }

  public long getReminderTimeout() {
    return enginesdkJNI.Conference_getReminderTimeout(swigCPtr, this);
  }

  /**
   * The matching setter is spelled setSmsTimeout.
   */
  public long getSMSTimeout() {
    return enginesdkJNI.Conference_getSMSTimeout(swigCPtr, this);
  }

  public String getTimezone() {
    return enginesdkJNI.Conference_getTimezone(swigCPtr, this);
  }

  /**
   * The flag is carried as a String in both directions, not as a boolean.
   */
  public String getWebMeetAllowed() {
    return enginesdkJNI.Conference_getWebMeetAllowed(swigCPtr, this);
  }

  public Organizer getOrganizer() {
    return new Organizer(enginesdkJNI.Conference_getOrganizer(swigCPtr, this), false);
  }

  public Participants getParticipants() {
    return new Participants(enginesdkJNI.Conference_getParticipants(swigCPtr, this), false);
  }

  public void setMeetId(String meetId) {
    enginesdkJNI.Conference_setMeetId(swigCPtr, this, meetId);
  }

  public void setId(String id) {
    enginesdkJNI.Conference_setId(swigCPtr, this, id);
  }

  public void setName(String name) {
    enginesdkJNI.Conference_setName(swigCPtr, this, name);
  }

  public void setMeetingNote(String note) {
    enginesdkJNI.Conference_setMeetingNote(swigCPtr, this, note);
  }

  public void setStartTime(String startTime) {
    enginesdkJNI.Conference_setStartTime(swigCPtr, this, startTime);
  }

  public void setEndTime(String endTime) {
    enginesdkJNI.Conference_setEndTime(swigCPtr, this, endTime);
  }

  public void setDialInNumbers(StringVector dialInNumbers) {
    enginesdkJNI.Conference_setDialInNumbers(swigCPtr, this, StringVector.getCPtr(dialInNumbers), dialInNumbers);
  }

  public void setPincode(String pincode) {
    enginesdkJNI.Conference_setPincode(swigCPtr, this, pincode);
  }

  public void setBinderId(String binderId) {
    enginesdkJNI.Conference_setBinderId(swigCPtr, this, binderId);
  }

  public void setFrequency(Frequency frequency) {
    // frequency must be non-null, because swigValue() is called on it before the call.
    enginesdkJNI.Conference_setFrequency(swigCPtr, this, frequency.swigValue());
  }

  public void setReminderTimeout(long reminderTimeout) {
    enginesdkJNI.Conference_setReminderTimeout(swigCPtr, this, reminderTimeout);
  }

  public void setSmsTimeout(long smsTimeout) {
    enginesdkJNI.Conference_setSmsTimeout(swigCPtr, this, smsTimeout);
  }

  public void setTimezone(String timezone) {
    enginesdkJNI.Conference_setTimezone(swigCPtr, this, timezone);
  }

  public void setWebMeetAllowed(String isWebMeetAllowed) {
    enginesdkJNI.Conference_setWebMeetAllowed(swigCPtr, this, isWebMeetAllowed);
  }

  public void setOrganizer(Organizer organizer) {
    // A null organizer is sent as handle 0 through getCPtr.
    enginesdkJNI.Conference_setOrganizer(swigCPtr, this, Organizer.getCPtr(organizer), organizer);
  }

  public void setParticipants(Participants participants) {
    enginesdkJNI.Conference_setParticipants(swigCPtr, this, Participants.getCPtr(participants), participants);
  }

  /**
   * Keeps two handles. Its own swigCPtr holds the Organizer handle, and Participant holds the
   * upcast handle, which all the inherited getters and setters use.
   */
  public static class Organizer extends Participant {
    private transient long swigCPtr;

    protected Organizer(long cPtr, boolean cMemoryOwn) {
      // The upcast handle goes to super, while swigCPtr here keeps the original. Both share the
      // single swigCMemOwn flag declared in Participant.
      super(enginesdkJNI.Conference_Organizer_SWIGUpcast(cPtr), cMemoryOwn);
      swigCPtr = cPtr;
    }

    protected static long getCPtr(Organizer obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    /**
     * Clears the shared swigCMemOwn before calling super.delete. Participant.delete therefore only
     * zeroes its pointer and skips delete_Conference_Participant, so the object is freed once,
     * through delete_Conference_Organizer.
     */
    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          enginesdkJNI.delete_Conference_Organizer(swigCPtr);
        }
        swigCPtr = 0;
      }
      super.delete();
    }

    public Organizer() {
      this(enginesdkJNI.new_Conference_Organizer(), true);
    }

  }

  public static class Participant {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected Participant(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(Participant obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    @SuppressWarnings("deprecation")
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          enginesdkJNI.delete_Conference_Participant(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public Participant() {
      this(enginesdkJNI.new_Conference_Participant(), true);
    }

    public String getId() {
      return enginesdkJNI.Conference_Participant_getId(swigCPtr, this);
    }

    public String getFirstName() {
      return enginesdkJNI.Conference_Participant_getFirstName(swigCPtr, this);
    }

    public String getLastName() {
      return enginesdkJNI.Conference_Participant_getLastName(swigCPtr, this);
    }

    public String getEmail() {
      return enginesdkJNI.Conference_Participant_getEmail(swigCPtr, this);
    }

    public String getMobilePhone() {
      return enginesdkJNI.Conference_Participant_getMobilePhone(swigCPtr, this);
    }

    public String getBusinessPhone() {
      return enginesdkJNI.Conference_Participant_getBusinessPhone(swigCPtr, this);
    }

    public void setId(String id) {
      enginesdkJNI.Conference_Participant_setId(swigCPtr, this, id);
    }

    public void setFirstName(String firstName) {
      enginesdkJNI.Conference_Participant_setFirstName(swigCPtr, this, firstName);
    }

    public void setLastName(String lastName) {
      enginesdkJNI.Conference_Participant_setLastName(swigCPtr, this, lastName);
    }

    public void setEmail(String email) {
      enginesdkJNI.Conference_Participant_setEmail(swigCPtr, this, email);
    }

    public void setMobilePhone(String mobilePhone) {
      enginesdkJNI.Conference_Participant_setMobilePhone(swigCPtr, this, mobilePhone);
    }

    public void setBusinessPhone(String businessPhone) {
      enginesdkJNI.Conference_Participant_setBusinessPhone(swigCPtr, this, businessPhone);
    }

  }

  /**
   * Each constant carries swigValue, the int used across the boundary. All constants here are
   * implicit, so the values follow declaration order: Never is 0, Daily 1, Weekly 2, Biweekly 3
   * and Monthly 4.
   */
  public enum Frequency {
    Never,
    Daily,
    Weekly,
    Biweekly,
    Monthly;

    public final int swigValue() {
      return swigValue;
    }

    public static Frequency swigToEnum(int swigValue) {
      Frequency[] swigValues = Frequency.class.getEnumConstants();
      // Fast path: when the int is a valid index and the constant at that position carries it,
      // that constant is returned directly, so swigToEnum(2) returns Weekly. Otherwise a linear
      // scan runs, which only matters if explicit values stop matching positions.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (Frequency swigEnum : swigValues)
        if (swigEnum.swigValue == swigValue)
          return swigEnum;
      // Reached for any value that no constant carries, such as -1 or 5.
      throw new IllegalArgumentException("No enum " + Frequency.class + " with value " + swigValue);
    }

    @SuppressWarnings("unused")
    private Frequency() {
      // Takes the current counter value and advances it, so each implicit constant gets one more
      // than the constant before it.
      this.swigValue = SwigNext.next++;
    }

    @SuppressWarnings("unused")
    private Frequency(int swigValue) {
      this.swigValue = swigValue;
      // An explicit value also resets the counter, so the next implicit constant gets swigValue +
      // 1.
      SwigNext.next = swigValue+1;
    }

    @SuppressWarnings("unused")
    private Frequency(Frequency swigEnum) {
      // Copies another constant's value, and the counter then continues one past it.
      this.swigValue = swigEnum.swigValue;
      SwigNext.next = this.swigValue+1;
    }

    private final int swigValue;

    /**
     * The counter lives in a holder class because enum constructors cannot read the enum's own
     * non-constant static fields. The holder is also initialised on first use, before any constant
     * increments it.
     */
    private static class SwigNext {
      private static int next = 0;
    }
  }

}
