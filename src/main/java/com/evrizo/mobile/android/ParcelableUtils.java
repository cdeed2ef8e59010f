/*
 * Copies a Parcelable by writing it into a pooled Parcel and reading a new instance back from the
 * same bytes, then returns the Parcel to the pool.
 */
package com.evrizo.mobile.android;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableUtils {
	
    /**
     * setDataPosition(0) rewinds before reading; without it the read would start at the end of the
     * written data. The finally block recycles the Parcel even if reading throws.
     */
    public static Parcelable copyParcelable(Parcelable p, ClassLoader loader){
    	Parcel parcel = null;
    	try {
	    	parcel = Parcel.obtain();
	        parcel.writeParcelable(p, 0);
	        parcel.setDataPosition(0);
	        return parcel.readParcelable(loader);
    	} finally {
    		if (parcel != null)
    			parcel.recycle();
    	}
    }
    
    public static Parcelable cloneParcelable(Parcelable p){
    	// Resolves classes with p's own class loader, so p must not be null.
    	return copyParcelable(p, p.getClass().getClassLoader());
    }
	
}
