/*
 * Carries a conference as plain fields and converts it three ways: from the engine's native
 * Conference in a constructor, back to a new native Conference in toNative, and through an Android
 * Parcel. Times are Date objects here and ISO-8601 strings in UTC on the native side, converted by
 * iso and parse. Native string setters get empty text instead of null through text. Frequency
 * travels by enum name to the engine and by ordinal in a parcel. The organizer and participants
 * are converted one by one in each direction.
 */
package com.evrizo.engine.sdk.conference.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evrizo.engine.StringVector;
import com.evrizo.engine.sdk.conference.Conference;
import com.evrizo.engine.sdk.conference.Frequency;
import com.evrizo.engine.sdk.conference.Participant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A conference as a plain value, copied from and to the engine's native Conference. Times travel
 * to the engine as ISO-8601 in UTC.
 */
public class ConferenceImpl implements Conference, Parcelable {
    private String id;
    private String meetId;
    private String name;
    /**
     * Has no accessor in the interface, so it survives only the native and parcel round trips.
     */
    private String meetingNote;
    private Date startTime;
    private Date endTime;
    private List<String> dialInNumbers = new ArrayList<>();
    private String pincode;
    private String binderId;
    private Frequency frequency = Frequency.Never;
    private long reminderTimeout;
    private long smsTimeout;
    private String timezone;
    private boolean webMeetAllowed;
    /**
     * Starts as an empty participant so that toNative and writeToParcel can copy it without a null
     * check.
     */
    private Participant organizer = new Participant();
    private List<Participant> participants = new ArrayList<>();

    public ConferenceImpl() {
    }

    /**
     * Builds a new formatter on each call, because SimpleDateFormat keeps mutable state and is not
     * thread-safe. The Z is a literal that is correct only because the zone is fixed to UTC.
     * Seconds are the finest unit, so milliseconds are dropped when a Date goes to the engine and
     * back.
     */
    private static SimpleDateFormat iso() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date parse(String time) {
        // Null, empty or unparseable text all give null, so a malformed native time reads as an
        // unset one.
        try {
            return TextUtils.isEmpty(time) ? null : iso().parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    public ConferenceImpl(com.evrizo.engine.Conference conference) {
        id = conference.getId();
        meetId = conference.getMeetId();
        name = conference.getName();
        meetingNote = conference.getMeetingNote();
        startTime = parse(conference.getStartTime());
        endTime = parse(conference.getEndTime());
        dialInNumbers = new ArrayList<>(conference.getDialInNumbers());
        pincode = conference.getPincode();
        binderId = conference.getBinderId();
        // Maps by constant name, so both enums must use the same names. A native name missing here
        // makes valueOf throw IllegalArgumentException.
        frequency = Frequency.valueOf(conference.getFrequency().name());
        reminderTimeout = conference.getReminderTimeout();
        smsTimeout = conference.getSMSTimeout();
        timezone = conference.getTimezone();
        // Only the text true, in any letter case, gives true. Anything else, including null, gives
        // false.
        webMeetAllowed = Boolean.parseBoolean(conference.getWebMeetAllowed());
        organizer = new Participant(conference.getOrganizer());
        for (com.evrizo.engine.Conference.Participant participant : conference.getParticipants()) {
            participants.add(new Participant(participant));
        }
    }

    /**
     * A native copy of this conference, owned by the caller.
     */
    public com.evrizo.engine.Conference toNative() {
        com.evrizo.engine.Conference conference = new com.evrizo.engine.Conference();
        conference.setId(text(id));
        conference.setMeetId(text(meetId));
        conference.setName(text(name));
        conference.setMeetingNote(text(meetingNote));
        // A null time goes out as an empty string, which parse turns back into null.
        conference.setStartTime(startTime == null ? "" : iso().format(startTime));
        conference.setEndTime(endTime == null ? "" : iso().format(endTime));
        conference.setDialInNumbers(new StringVector(dialInNumbers));
        conference.setPincode(text(pincode));
        conference.setBinderId(text(binderId));
        conference.setFrequency(com.evrizo.engine.Conference.Frequency.valueOf(frequency.name()));
        conference.setReminderTimeout(reminderTimeout);
        conference.setSmsTimeout(smsTimeout);
        conference.setTimezone(text(timezone));
        // Written as true or false, the form the native constructor parses back.
        conference.setWebMeetAllowed(String.valueOf(webMeetAllowed));
        // The organizer and each participant are copied into fresh native objects through
        // Participant.copyTo.
        com.evrizo.engine.Conference.Organizer nativeOrganizer = new com.evrizo.engine.Conference.Organizer();
        organizer.copyTo(nativeOrganizer);
        conference.setOrganizer(nativeOrganizer);
        com.evrizo.engine.Participants nativeParticipants = new com.evrizo.engine.Participants();
        for (Participant participant : participants) {
            com.evrizo.engine.Conference.Participant nativeParticipant = new com.evrizo.engine.Conference.Participant();
            participant.copyTo(nativeParticipant);
            nativeParticipants.add(nativeParticipant);
        }
        conference.setParticipants(nativeParticipants);
        return conference;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getMeetId() {
        return meetId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public List<String> getDialInNumbers() {
        return dialInNumbers;
    }

    @Override
    public String getPincode() {
        return pincode;
    }

    @Override
    public String getBinderId() {
        return binderId;
    }

    @Override
    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    @Override
    public Frequency getFrequency() {
        return frequency;
    }

    @Override
    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    @Override
    public void setReminderTimeout(long reminderTimeout) {
        this.reminderTimeout = reminderTimeout;
    }

    @Override
    public void setSMSTimeout(long smsTimeout) {
        this.smsTimeout = smsTimeout;
    }

    @Override
    public boolean getWebMeetAllowed() {
        return webMeetAllowed;
    }

    @Override
    public Participant getOrganizer() {
        return organizer;
    }

    @Override
    public List<Participant> getParticipants() {
        return participants;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any change must be made
     * in both methods.
     */
    protected ConferenceImpl(Parcel in) {
        id = in.readString();
        meetId = in.readString();
        name = in.readString();
        meetingNote = in.readString();
        long start = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel uses for a null date.
        startTime = start == Long.MIN_VALUE ? null : new Date(start);
        long end = in.readLong();
        endTime = end == Long.MIN_VALUE ? null : new Date(end);
        // Appends into the list created by the field initializer.
        in.readStringList(dialInNumbers);
        pincode = in.readString();
        binderId = in.readString();
        // Frequency is stored by ordinal. Reordering or inserting constants changes what existing
        // parcels decode to, and an index out of range throws.
        frequency = Frequency.values()[in.readInt()];
        reminderTimeout = in.readLong();
        smsTimeout = in.readLong();
        timezone = in.readString();
        webMeetAllowed = in.readInt() != 0;
        // The organizer's six strings come next, then a participant count and that many
        // participants.
        organizer = new Participant(in);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            participants.add(new Participant(in));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(meetId);
        dest.writeString(name);
        dest.writeString(meetingNote);
        dest.writeLong(startTime == null ? Long.MIN_VALUE : startTime.getTime());
        dest.writeLong(endTime == null ? Long.MIN_VALUE : endTime.getTime());
        dest.writeStringList(dialInNumbers);
        dest.writeString(pincode);
        dest.writeString(binderId);
        dest.writeInt(frequency.ordinal());
        dest.writeLong(reminderTimeout);
        dest.writeLong(smsTimeout);
        dest.writeString(timezone);
        dest.writeInt(webMeetAllowed ? 1 : 0);
        organizer.writeToParcel(dest);
        // The count tells the reader how many participant records follow.
        dest.writeInt(participants.size());
        for (Participant participant : participants) {
            participant.writeToParcel(dest);
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Android finds this field by name to rebuild the conference from a parcel.
     */
    public static final Creator<ConferenceImpl> CREATOR = new Creator<ConferenceImpl>() {
        @Override
        public ConferenceImpl createFromParcel(Parcel in) {
            return new ConferenceImpl(in);
        }

        @Override
        public ConferenceImpl[] newArray(int size) {
            return new ConferenceImpl[size];
        }
    };
}
