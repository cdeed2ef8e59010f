package com.evrizo.mobile.android;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Helper class used to store user activity. represents status text and
 * status.
 * 
 */
public class UserActivity implements Parcelable {

	private String userName;
	private String userId;
	private boolean active;
	private String statusText;

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Each nullable string is preceded by a 1 or 0 presence flag so that null survives the
		// round trip. The order is id, name, active, status text.
		out.writeInt(userId == null ? 0 : 1);
		if(userId != null) out.writeString(userId);
		
		out.writeInt(userName == null ? 0 : 1);
		if(userName != null) out.writeString(userName);
		
		out.writeInt(active ? 1 : 0);
		
		out.writeInt(statusText == null ? 0 : 1);
		if(statusText != null) out.writeString(statusText);
	}

	public UserActivity() {};
	
	public UserActivity(String id, String name, boolean activeUser) {
		userId = id;
		userName = name;
		active = activeUser;
	}
	/**
	 * Must read in exactly the order writeToParcel writes: flag and id, flag and name, then
	 * active, then flag and status text.
	 */
	private UserActivity(Parcel in) {
		userId = in.readInt() == 1 ? in.readString() : null;
		userName = in.readInt() == 1 ? in.readString() : null;
		active = in.readInt() == 1 ? true : false;
		statusText = in.readInt() == 1 ? in.readString() : null;
	}

	public boolean isActive() {
		return active;
	}
	
	/**
	 * @return the user's status text
	 */
	public String getStatusText() {
		return statusText;
	}
	
	/**
	 * @return <code>true</code> if user's status text is not empty or null. <code>false</code> otherwise.
	 */
	public boolean hasStatusText() {
		return !TextUtils.isEmpty(statusText);
	}
	
	/**
	 * Sets the status text of the user.
	 * @param text
	 */
	public void setStatusText(String text) {
		statusText = text;
	}

	public static final Parcelable.Creator<UserActivity> CREATOR = new Parcelable.Creator<UserActivity>() {
		public UserActivity createFromParcel(Parcel in) {
			return new UserActivity(in);
		}

		public UserActivity[] newArray(int size) {
			return new UserActivity[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public void setUserId(String id) {
		userId = id;
	}
	
	public String getId() {
		return userId;
	}
	
	public String getName() {
		return userName;
	}
}
