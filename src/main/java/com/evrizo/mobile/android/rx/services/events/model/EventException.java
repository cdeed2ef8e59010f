/*
 * Describes one entry of an Event's exceptions list, with its own times, text, flags, organizer
 * and participants. It is read from JSON by Gson and moved between components as a Parcelable. The
 * parcel constructor and writeToParcel handle the eleven fields in one shared order, and equals
 * and hashCode both use all eleven.
 */
package com.evrizo.mobile.android.rx.services.events.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventException implements Parcelable {
    @SerializedName("id")
    @Expose
    private Integer id;


    @SerializedName("dateTimeStart")
    @Expose
    private String dateTimeStart;


    @SerializedName("dateTimeEnd")
    @Expose
    private String dateTimeEnd;


    @SerializedName("name")
    @Expose
    private String name;


    @SerializedName("note")
    @Expose
    private String note;


    /**
     * Boxed, so a missing JSON value stays null rather than false, and equals treats null and
     * false as different values.
     */
    @SerializedName("isUpdated")
    @Expose
    private Boolean isUpdated;


    @SerializedName("isCancelled")
    @Expose
    private Boolean isCancelled;


    @SerializedName("eventId")
    @Expose
    private Integer eventId;


    @SerializedName("organizer")
    @Expose
    private EventParticipant organizer;


    /**
     * Starts as null, unlike the participant list in Event, and its JSON key is eventParticipants
     * rather than participants.
     */
    @SerializedName("eventParticipants")
    @Expose
    private List<EventParticipant> eventParticipants = null;


    @SerializedName("dateTimeOld")
    @Expose
    private String dateTimeOld;

    /**
     * Reads in the order writeToParcel writes. Moving one field on only one side misreads every
     * later field.
     */
    protected EventException(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        dateTimeStart = (String) in.readValue(String.class.getClassLoader());
        dateTimeEnd = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        note = (String) in.readValue(String.class.getClassLoader());
        isUpdated = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isCancelled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        eventId = (Integer) in.readValue(Integer.class.getClassLoader());
        // readValue gives back null when writeValue stored a null organizer.
        organizer = (EventParticipant) in.readValue(EventParticipant.class.getClassLoader());
        // read into a fresh list, the field may still be null here
        List<EventParticipant> eventParticipantsTemp = new ArrayList<>();
        in.readList(eventParticipantsTemp, EventParticipant.class.getClassLoader());
        // Only a non-empty list is kept, so an empty list written out comes back as null, which
        // equals then treats as different from the original empty list.
        if(!eventParticipantsTemp.isEmpty()) {
            eventParticipants = eventParticipantsTemp;
        }
        dateTimeOld = (String) in.readValue(String.class.getClassLoader());
    }

    public EventException() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventException that = (EventException) o;
        // Compares every field with the null-safe Objects.equals; a single difference makes the
        // result false.
        return !(!Objects.equals(id, that.id)
                || !Objects.equals(dateTimeStart, that.dateTimeStart)
                || !Objects.equals(dateTimeEnd, that.dateTimeEnd)
                || !Objects.equals(name, that.name)
                || !Objects.equals(note, that.note)
                || !Objects.equals(isUpdated, that.isUpdated)
                || !Objects.equals(isCancelled, that.isCancelled)
                || !Objects.equals(eventId, that.eventId)
                || !Objects.equals(organizer, that.organizer)
                || !Objects.equals(eventParticipants, that.eventParticipants)
                || !Objects.equals(dateTimeOld, that.dateTimeOld));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal exceptions always get equal
        // hashes.
        return Objects.hash(id, dateTimeStart, dateTimeEnd, name, note, isUpdated, isCancelled, eventId, organizer, eventParticipants, dateTimeOld);
    }

    @Override
    public String toString() {
        return "EventException{" +
                "id=" + id +
                ", dateTimeStart='" + dateTimeStart + '\'' +
                ", dateTimeEnd='" + dateTimeEnd + '\'' +
                ", name='" + name + '\'' +
                ", note='" + note + '\'' +
                ", isUpdated=" + isUpdated +
                ", isCancelled=" + isCancelled +
                ", eventId=" + eventId +
                ", organizer=" + organizer +
                ", eventParticipants=" + eventParticipants +
                ", dateTimeOld='" + dateTimeOld + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(id);
        parcel.writeValue(dateTimeStart);
        parcel.writeValue(dateTimeEnd);
        parcel.writeValue(name);
        parcel.writeValue(note);
        parcel.writeValue(isUpdated);
        parcel.writeValue(isCancelled);
        parcel.writeValue(eventId);
        parcel.writeValue(organizer);
        // A null or empty list is written with no entries, which the reader turns back into null.
        parcel.writeList(eventParticipants);
        parcel.writeValue(dateTimeOld);
    }

    /**
     * Android looks this up by the name CREATOR to rebuild an EventException from a parcel.
     */
    public static final Creator<EventException> CREATOR = new Creator<EventException>() {
        @Override
        public EventException createFromParcel(Parcel in) {
            return new EventException(in);
        }

        @Override
        public EventException[] newArray(int size) {
            return new EventException[size];
        }
    };
}
