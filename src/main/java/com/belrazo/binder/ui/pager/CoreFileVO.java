/*
 * Carries a file's id and object id across a Parcel. The two fields are written and read in the
 * same order: id first, then object id.
 */
package com.belrazo.binder.ui.pager;

import android.os.Parcel;
import android.os.Parcelable;

/** The id and object id of a binder file, to rebuild it after it passed through a Bundle. */
public class CoreFileVO implements Parcelable {

    private String id;
    private String objectId;

    public CoreFileVO() {
    }

    /**
     * Reads must follow the order in writeToParcel, or the two values would swap.
     */
    protected CoreFileVO(Parcel in) {
        id = in.readString();
        objectId = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(objectId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild single instances and arrays when
     * unmarshalling.
     */
    public static final Creator<CoreFileVO> CREATOR = new Creator<CoreFileVO>() {
        @Override
        public CoreFileVO createFromParcel(Parcel in) {
            return new CoreFileVO(in);
        }

        @Override
        public CoreFileVO[] newArray(int size) {
            return new CoreFileVO[size];
        }
    };
}
