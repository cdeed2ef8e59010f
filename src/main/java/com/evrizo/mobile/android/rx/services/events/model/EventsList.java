/*
 * Wraps the list of Event objects found under the JSON key events and passes it through Android
 * Parcels as a single value.
 */
package com.evrizo.mobile.android.rx.services.events.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventsList implements Parcelable {

    public static final Creator<EventsList> CREATOR = new Creator<EventsList>() {
        @Override
        public EventsList createFromParcel(Parcel in) {
            return new EventsList(in);
        }

        @Override
        public EventsList[] newArray(int size) {
            return new EventsList[size];
        }
    };

    @Expose
    @SerializedName("events")
    private List<Event> events = null;

    public EventsList() {
    }

    public List<Event> getEvents() {
        return events;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "EventsList{" +
                "events=" + events +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.events);
    }

    protected EventsList(Parcel in) {
        // Always starts from a fresh empty list, so an instance rebuilt from a Parcel has non-null
        // events; the Event class loader lets readList recreate the elements.
        events = new ArrayList<>();
        in.readList(events, Event.class.getClassLoader());
    }
}
