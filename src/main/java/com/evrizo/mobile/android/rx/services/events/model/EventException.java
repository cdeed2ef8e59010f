package com.evrizo.mobile.android.rx.services.events.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import w8.a_2;
import w8.c_2;

/**
 * Entry of Event's exceptions list. It is read from JSON by Gson and carried inside Event's parcel
 * through writeList and readList.
 */
public class EventException implements Parcelable {
    @c_2("id")
    @a_2
    private Integer id;


    @c_2("dateTimeStart")
    @a_2
    private String dateTimeStart;


    @c_2("dateTimeEnd")
    @a_2
    private String dateTimeEnd;


    @c_2("name")
    @a_2
    private String name;


    @c_2("note")
    @a_2
    private String note;


    @c_2("isUpdated")
    @a_2
    private Boolean isUpdated;


    @c_2("isCancelled")
    @a_2
    private Boolean isCancelled;


    @c_2("eventId")
    @a_2
    private Integer eventId;


    @c_2("organizer")
    @a_2
    private EventParticipant organizer;


    /**
     * Null until set. Unlike the participant list in Event, it has no empty default, so code
     * reading it must handle null.
     */
    @c_2("eventParticipants")
    @a_2
    private List<EventParticipant> eventParticipants = null;


    @c_2("dateTimeOld")
    @a_2
    private String dateTimeOld;

    /**
     * Reads fields in the exact order writeToParcel writes them, so both must change together.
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
        organizer = (EventParticipant) in.readValue(EventParticipant.class.getClassLoader());
        // read into a fresh list, the field may still be null here
        List<EventParticipant> eventParticipantsTemp = new ArrayList<>();
        in.readList(eventParticipantsTemp, EventParticipant.class.getClassLoader());
        // A null or empty parcelled list leaves the field null, so an empty list comes back as
        // null after a round trip.
        if(!eventParticipantsTemp.isEmpty()) {
            eventParticipants = eventParticipantsTemp;
        }
        dateTimeOld = (String) in.readValue(String.class.getClassLoader());
    }

    public EventException() {
    }

    /**
     * Every field takes part in equality, and lists compare element by element through
     * EventParticipant.equals. A null list and an empty list are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventException that = (EventException) o;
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

    /**
     * writeList on a null participant list writes a marker that readList treats as no elements.
     */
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
        parcel.writeList(eventParticipants);
        parcel.writeValue(dateTimeOld);
    }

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
