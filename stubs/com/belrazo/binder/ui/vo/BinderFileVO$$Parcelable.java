package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

/**
 * Stand-in for the Parcelable that Parceler's annotation processor would generate for BinderFileVO
 * (the build runs no processor): Parcels.wrap finds it by this name and wraps a BinderFileVO in
 * it, Parcels.unwrap gets the VO back. It parcels the VO's object id, item id and sign-file flag.
 */
public class BinderFileVO$$Parcelable implements Parcelable, ParcelWrapper<BinderFileVO> {
    private final BinderFileVO vo;

    public BinderFileVO$$Parcelable(BinderFileVO vo) {
        this.vo = vo;
    }

    @Override
    public BinderFileVO getParcel() {
        return vo;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(vo.getObjectId());
        out.writeString(vo.getItemId());
        out.writeInt(vo.isSignFile() ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BinderFileVO$$Parcelable> CREATOR = new Creator<BinderFileVO$$Parcelable>() {
        @Override
        public BinderFileVO$$Parcelable createFromParcel(Parcel in) {
            BinderFileVO vo = new BinderFileVO();
            vo.setObjectId(in.readString());
            vo.setItemId(in.readString());
            vo.setSignFile(in.readInt() == 1);
            return new BinderFileVO$$Parcelable(vo);
        }

        @Override
        public BinderFileVO$$Parcelable[] newArray(int size) {
            return new BinderFileVO$$Parcelable[size];
        }
    };
}
