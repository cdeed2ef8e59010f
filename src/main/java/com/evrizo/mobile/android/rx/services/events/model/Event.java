/*
 * Models a calendar meeting, possibly recurring, that is read from and written to JSON with Gson
 * and passed between Android components as a Parcelable. fromJson and toJson use a plain Gson,
 * which does not act on the Expose marks, so dialInNumbers and rRule are carried in JSON as well.
 * The parcel constructor and writeToParcel must list the fields in the same order. Recurrence
 * settings are stored as strings and turned into enums by the getters, and equals uses the range
 * type to decide whether endDate or numberOfOccurrences counts.
 */
package com.evrizo.mobile.android.rx.services.events.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Event implements Parcelable {
    @SerializedName("endDate")
    @Expose
    private String endDate;

    @SerializedName("id")
    @Expose
    private Integer id;


    @SerializedName("dateTimeStart")
    @Expose
    private String startDateTime;


    @SerializedName("dateTimeEnd")
    @Expose
    private String endDateTime;


    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("organizer")
    @Expose
    private EventParticipant organizer;


    /**
     * Starts as an empty list, so the parcel constructor has a list to fill and JSON without a
     * "participants" key leaves it empty rather than null.
     */
    @SerializedName("participants")
    @Expose
    private List<EventParticipant> eventParticipants = new ArrayList<>();


    @SerializedName("minutesBeforeMeetingReminder")
    @Expose
    private Integer minutesBeforeMeetingReminder;


    @SerializedName("minutesBeforeMeetingSMS")
    @Expose
    private Integer minutesBeforeMeetingSMS;


    @SerializedName("pincode")
    @Expose
    private String pincode;


    @SerializedName("timeZone")
    @Expose
    private String timeZone;


    /**
     * Holds the toString form of a RecurringType: setRecurringType writes it and getRecurringType
     * maps it back.
     */
    @SerializedName("recurringType")
    @Expose
    private String recurringType;


    @SerializedName("note")
    @Expose
    private String note;


    @SerializedName("dialInNumbers")
    private String dialInNumbers;


    @SerializedName("belrazoBinderId")
    @Expose
    private String belrazoBinderId;


    @SerializedName("belrazoMeetId")
    @Expose
    private String belrazoMeetId;


    @SerializedName("webmeetAllowed")
    @Expose
    private Boolean webmeetAllowed;


    @SerializedName("interval")
    @Expose
    private Integer interval;


    /**
     * Holds the toString form of a RecurrenceRangeType. equals compares this raw string first,
     * then compares the enum that getRecurrenceRangeType derives from it.
     */
    @SerializedName("recurrenceRangeType")
    @Expose
    private String recurrenceRangeType;


    /**
     * Null when unset. The getter hands out an empty list in that case, and the parcel constructor
     * keeps this field null when the parcel holds no days.
     */
    @SerializedName("daysOfWeek")
    @Expose
    private List<String> daysOfWeek = null;


    @SerializedName("dayOfMonth")
    @Expose
    private Integer dayOfMonth;


    @SerializedName("monthOfYear")
    @Expose
    private Integer monthOfYear;


    /**
     * Null stands for WeekPosition.NONE, because setWeekPosition never stores NONE itself.
     */
    @SerializedName("weekPosition")
    @Expose
    private String weekPosition;


    @SerializedName("numberOfOccurrences")
    @Expose
    private Integer numberOfOccurrences;


    /**
     * Starts empty for the same reason as eventParticipants; the parcel constructor appends into
     * it.
     */
    @SerializedName("exceptions")
    @Expose
    private List<EventException> eventExceptions = new ArrayList<>();


    /**
     * Carried through JSON, parcels and toString, but neither compared by equals nor hashed.
     */
    @SerializedName("rRule")
    private String rRule;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, because a parcel holds no
     * field names. A new field has to be added at the same position on both sides.
     */
    protected Event(Parcel in) {
        endDate = (String) in.readValue(String.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        startDateTime = (String) in.readValue(String.class.getClassLoader());
        endDateTime = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        // readValue gives back null when writeValue stored a null organizer.
        organizer = (EventParticipant) in.readValue(EventParticipant.class.getClassLoader());
        // readList appends into the list that the field initializer has already created, so the
        // result holds only the parcelled participants.
        in.readList(eventParticipants, EventParticipant.class.getClassLoader());
        minutesBeforeMeetingReminder = (Integer) in.readValue(Integer.class.getClassLoader());
        minutesBeforeMeetingSMS = (Integer) in.readValue(Integer.class.getClassLoader());
        pincode = (String) in.readValue(String.class.getClassLoader());
        timeZone = (String) in.readValue(String.class.getClassLoader());
        recurringType = (String) in.readValue(String.class.getClassLoader());
        note = (String) in.readValue(String.class.getClassLoader());
        dialInNumbers = (String) in.readValue(String.class.getClassLoader());
        belrazoBinderId = (String) in.readValue(String.class.getClassLoader());
        belrazoMeetId = (String) in.readValue(String.class.getClassLoader());
        webmeetAllowed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        interval = (Integer) in.readValue(Integer.class.getClassLoader());
        recurrenceRangeType = (String) in.readValue(String.class.getClassLoader());
        // Reads into a temporary list and keeps it only if it has entries, so an empty daysOfWeek
        // comes back as null; getDaysOfWeek still shows that as an empty list.
        List<String> daysOfWeekTemp = new ArrayList<>();
        in.readList(daysOfWeekTemp, String.class.getClassLoader());
        if(!daysOfWeekTemp.isEmpty()) {
            daysOfWeek = daysOfWeekTemp;
        }
        dayOfMonth = (Integer) in.readValue(Integer.class.getClassLoader());
        monthOfYear = (Integer) in.readValue(Integer.class.getClassLoader());
        weekPosition = (String) in.readValue(String.class.getClassLoader());
        numberOfOccurrences = (Integer) in.readValue(Integer.class.getClassLoader());
        in.readList(eventExceptions, EventException.class.getClassLoader());
        rRule = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Gson builds instances through this public no-arg constructor, so the list initializers above
     * run before any JSON values are applied.
     */
    public Event() {
    }

    /**
     * Returns null when source is null or empty, and also when Gson throws, because the exception
     * is swallowed; callers must check for null.
     */
    public static Event fromJson(String source) {
        Event event = null;
        if(!TextUtils.isEmpty(source)) {
            Gson gson = new Gson();
            try {
                event = gson.fromJson(source, Event.class);
            }catch (Exception e) {
            }
        }

        return event;
    }

    public String toJson() {
        return toJson( false);
    }

    /**
     * true uses a plain Gson, which by default leaves null fields out of the output. false writes
     * null fields too.
     */
    public String toJson(boolean excludeNullValues) {
        // A new Gson is built on every call. Neither variant is set to honour Expose, so fields
        // without that mark are written as well.
        Gson gson = excludeNullValues ? new Gson() : new GsonBuilder().serializeNulls().create();
        return gson.toJson(this);
    }

    public Boolean getWebmeetAllowed() {
        // A flag that is absent reads as false.
        return webmeetAllowed != null ? webmeetAllowed : false;
    }

    public WeekPosition getWeekPosition() {
        return WeekPosition.stringToEnum(weekPosition);
    }

    public String getRRule() {
        return rRule;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setDaysOfWeek(List<String> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public void setEventParticipants(List<EventParticipant> eventParticipants) {
        this.eventParticipants = eventParticipants;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setMinutesBeforeMeetingReminder(Integer minutesBeforeMeetingReminder) {
        this.minutesBeforeMeetingReminder = minutesBeforeMeetingReminder;
    }

    public void setMinutesBeforeMeetingSMS(Integer minutesBeforeMeetingSMS) {
        this.minutesBeforeMeetingSMS = minutesBeforeMeetingSMS;
    }

    public void setMonthOfYear(Integer monthOfYear) {
        this.monthOfYear = monthOfYear;
    }

    public void setBelrazoBinderId(String belrazoBinderId) {
        this.belrazoBinderId = belrazoBinderId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setNumberOfOccurrences(Integer numberOfOccurrences) {
        this.numberOfOccurrences = numberOfOccurrences;
    }

    public void setRecurrenceRangeType(RecurrenceRangeType recurrenceRangeType) {
        // The argument must not be null, because toString is called on it.
        this.recurrenceRangeType = recurrenceRangeType.toString();
    }

    public void setRecurringType(RecurringType recurringType) {
        // The argument must not be null, because toString is called on it.
        this.recurringType = recurringType.toString();
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setWeekPosition(WeekPosition weekPosition) {
        // NONE is stored as null, so toJson(true) leaves the key out. Any other value is stored in
        // its toString form, and the argument must not be null.
        this.weekPosition = weekPosition != WeekPosition.NONE ? weekPosition.toString() : null;
    }

    public void setRRule(String rRule) {
        this.rRule = rRule;
    }

    public Integer getDayOfMonth() {
        // Here and in the other Integer getters below, null is turned into 0, so a caller cannot
        // tell an unset value from an explicit 0.
        return dayOfMonth != null ? dayOfMonth : 0;
    }

    public List<String> getDaysOfWeek() {
        // The empty list returned for null is not stored, so adding to it does not change the
        // event; use setDaysOfWeek instead.
        return daysOfWeek == null ? new ArrayList<>() : daysOfWeek;
    }

    public String getDialInNumbers() {
        return dialInNumbers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public String getName() {
        return name;
    }

    public List<EventParticipant> getEventParticipants() {
        return eventParticipants;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes are compared with getClass, a subclass instance never equals a plain
        // Event.
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        boolean isSame = false;
        // The range type strings must match first, and then the range type decides which limit is
        // compared: NUMBERED checks numberOfOccurrences, END_DATE checks endDate, and NONE checks
        // neither. Any other result of getRecurrenceRangeType leaves isSame false. For example,
        // two END_DATE events with the same endDate pass this step even if their
        // numberOfOccurrences are 3 and 5.
        if (Objects.equals(recurrenceRangeType, event.recurrenceRangeType)) {
            if (event.getRecurrenceRangeType() == RecurrenceRangeType.NUMBERED) {
                isSame = Objects.equals(numberOfOccurrences, event.numberOfOccurrences);
            } else if (event.getRecurrenceRangeType() == RecurrenceRangeType.END_DATE) {
                isSame = Objects.equals(endDate, event.endDate);
            } else if (event.getRecurrenceRangeType() == RecurrenceRangeType.NONE) {
                isSame = true;
            }
        }
        if (isSame) {
            // The remaining fields are compared on their raw values, so a null dayOfMonth differs
            // from 0 even though getDayOfMonth returns 0 for both. weekPosition is compared
            // through its enum instead.
            return !(!Objects.equals(id, event.id)
                    || !Objects.equals(startDateTime, event.startDateTime)
                    || !Objects.equals(endDateTime, event.endDateTime)
                    || !Objects.equals(name, event.name)
                    || !Objects.equals(organizer, event.organizer)
                    || !Objects.equals(eventParticipants, event.eventParticipants)
                    || !Objects.equals(minutesBeforeMeetingReminder, event.minutesBeforeMeetingReminder)
                    || !Objects.equals(minutesBeforeMeetingSMS, event.minutesBeforeMeetingSMS)
                    || !Objects.equals(pincode, event.pincode)
                    || !Objects.equals(timeZone, event.timeZone)
                    || !Objects.equals(recurringType, event.recurringType)
                    || !Objects.equals(note, event.note)
                    || !Objects.equals(dialInNumbers, event.dialInNumbers)
                    || !Objects.equals(belrazoBinderId, event.belrazoBinderId)
                    || !Objects.equals(belrazoMeetId, event.belrazoMeetId)
                    || !Objects.equals(webmeetAllowed, event.webmeetAllowed)
                    || !Objects.equals(interval, event.interval)
                    || !Objects.equals(daysOfWeek, event.daysOfWeek)
                    || !Objects.equals(dayOfMonth, event.dayOfMonth)
                    || !Objects.equals(monthOfYear, event.monthOfYear)
                    || !Objects.equals(getWeekPosition(), event.getWeekPosition())
                    || !Objects.equals(eventExceptions, event.eventExceptions));
        } else {
            return false;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeValue tags each value with its type, so a null field comes back as null after the
        // round trip.
        parcel.writeValue(endDate);
        parcel.writeValue(id);
        parcel.writeValue(startDateTime);
        parcel.writeValue(endDateTime);
        parcel.writeValue(name);
        parcel.writeValue(organizer);
        parcel.writeList(eventParticipants);
        parcel.writeValue(minutesBeforeMeetingReminder);
        parcel.writeValue(minutesBeforeMeetingSMS);
        parcel.writeValue(pincode);
        parcel.writeValue(timeZone);
        parcel.writeValue(recurringType);
        parcel.writeValue(note);
        parcel.writeValue(dialInNumbers);
        parcel.writeValue(belrazoBinderId);
        parcel.writeValue(belrazoMeetId);
        parcel.writeValue(webmeetAllowed);
        parcel.writeValue(interval);
        parcel.writeValue(recurrenceRangeType);
        // Whether daysOfWeek is null or empty, the reader restores it as null.
        parcel.writeList(daysOfWeek);
        parcel.writeValue(dayOfMonth);
        parcel.writeValue(monthOfYear);
        parcel.writeValue(weekPosition);
        parcel.writeValue(numberOfOccurrences);
        parcel.writeList(eventExceptions);
        parcel.writeValue(rRule);
    }

    @Override
    public int hashCode() {
        // Hashes only the fields that equals always compares with Objects.equals. endDate,
        // numberOfOccurrences, weekPosition and rRule are left out because equals checks them only
        // in some cases, through an enum, or not at all, so equal events keep equal hashes.
        return Objects.hash(id, startDateTime, endDateTime, name, organizer, eventParticipants, minutesBeforeMeetingReminder, minutesBeforeMeetingSMS, pincode, timeZone, recurringType, note, dialInNumbers, belrazoBinderId, belrazoMeetId, webmeetAllowed, interval, recurrenceRangeType, daysOfWeek, dayOfMonth, monthOfYear, eventExceptions);
    }

    public Integer getId() {
        return id;
    }

    public Integer getInterval() {
        return interval != null ? interval : 0;
    }

    public Integer getMinutesBeforeMeetingReminder() {
        return minutesBeforeMeetingReminder != null ? minutesBeforeMeetingReminder : 0;
    }

    public Integer getMinutesBeforeMeetingSMS() {
        return minutesBeforeMeetingSMS != null ? minutesBeforeMeetingSMS : 0;
    }

    public Integer getMonthOfYear() {
        return monthOfYear != null ? monthOfYear : 0;
    }

    public String getBelrazoBinderId() {
        return belrazoBinderId;
    }

    public String getBelrazoMeetId() {
        return belrazoMeetId;
    }

    public String getNote() {
        return note;
    }

    public Integer getNumberOfOccurrences() {
        return numberOfOccurrences != null ? numberOfOccurrences : 0;
    }

    public EventParticipant getOrganizer() {
        return organizer;
    }

    public String getPincode() {
        return pincode;
    }

    @Override
    public String toString() {
        // Lists every field, including rRule, which equals ignores.
        return "Event{" +
                "endDate='" + endDate + '\'' +
                ", id=" + id +
                ", startDateTime='" + startDateTime + '\'' +
                ", endDateTime='" + endDateTime + '\'' +
                ", name='" + name + '\'' +
                ", organizer=" + organizer +
                ", eventParticipants=" + eventParticipants +
                ", minutesBeforeMeetingReminder=" + minutesBeforeMeetingReminder +
                ", minutesBeforeMeetingSMS=" + minutesBeforeMeetingSMS +
                ", pincode='" + pincode + '\'' +
                ", timeZone='" + timeZone + '\'' +
                ", recurringType='" + recurringType + '\'' +
                ", note='" + note + '\'' +
                ", dialInNumbers='" + dialInNumbers + '\'' +
                ", belrazoBinderId='" + belrazoBinderId + '\'' +
                ", belrazoMeetId='" + belrazoMeetId + '\'' +
                ", webmeetAllowed=" + webmeetAllowed +
                ", interval=" + interval +
                ", recurrenceRangeType='" + recurrenceRangeType + '\'' +
                ", daysOfWeek=" + daysOfWeek +
                ", dayOfMonth=" + dayOfMonth +
                ", monthOfYear=" + monthOfYear +
                ", weekPosition='" + weekPosition + '\'' +
                ", numberOfOccurrences=" + numberOfOccurrences +
                ", eventExceptions=" + eventExceptions +
                ", rRule=" + rRule +
                '}';
    }

    /**
     * Android finds this creator by the name CREATOR when it unparcels an Event; it passes the
     * parcel to the protected constructor.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public RecurrenceRangeType getRecurrenceRangeType() {
        // Maps the stored string back to the enum; equals depends on this to choose which limit to
        // compare.
        return RecurrenceRangeType.stringToEnum(recurrenceRangeType);
    }

    public RecurringType getRecurringType() {
        return RecurringType.stringToEnum(recurringType);
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
