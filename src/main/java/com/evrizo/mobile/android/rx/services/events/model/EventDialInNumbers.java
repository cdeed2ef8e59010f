/*
 * Wraps a list of number strings so it can be passed as a Parcelable. The list is filled only by
 * the parcel constructor, which appends into the initialized list in the order writeToParcel wrote
 * it.
 */
package com.evrizo.mobile.android.rx.services.events.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EventDialInNumbers implements Parcelable {
    /**
     * Never null, so writeList and toString always receive a list.
     */
    private List<String> numbers = new ArrayList<>();

    protected EventDialInNumbers(Parcel in) {
        in.readList(numbers, String.class.getClassLoader());
    }

    public EventDialInNumbers() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "EventDialInNumbers{" +
                "numbers=" + numbers +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeList(numbers);
    }

    public static final Creator<EventDialInNumbers> CREATOR = new Creator<EventDialInNumbers>() {
        @Override
        public EventDialInNumbers createFromParcel(Parcel in) {
            return new EventDialInNumbers(in);
        }

        @Override
        public EventDialInNumbers[] newArray(int size) {
            return new EventDialInNumbers[size];
        }
    };
}
