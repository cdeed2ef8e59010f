/*
 * Holds one occurrence of a recurring presence entry: an instance id, start and end strings and a
 * deleted flag, filled through setters by PresenceJsonMapper. Parceling carries only the start and
 * end strings, written and read in the same order.
 */
package com.evrizo.mobile.android.presence;

import android.os.Parcel;
import android.os.Parcelable;

public class RecurrenceInstance implements Parcelable
{

	public static final Parcelable.Creator<RecurrenceInstance> CREATOR = new Parcelable.Creator<RecurrenceInstance>()
	{
		public RecurrenceInstance createFromParcel(Parcel in)
		{
			return new RecurrenceInstance(in);
		}

		public RecurrenceInstance[] newArray(int size)
		{
			return new RecurrenceInstance[size];
		}
	};

	private String instanceId = null;
	private String dtStart = null;
	private String dtEnd = null;
	private boolean deleted = false;

	/**
	 * Reads dtStart then dtEnd, the order writeToParcel writes them.
	 */
	public void readFromParcel(Parcel in)
	{
		dtStart = in.readString();
		dtEnd = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int i)
	{
		out.writeString(dtStart);
		out.writeString(dtEnd);
	}

	public RecurrenceInstance(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Leaves the strings null and deleted false until the setters run.
	 */
	public RecurrenceInstance()
	{
	}

	public String getDtEnd()
	{
		return dtEnd;
	}

	public String getDtStart()
	{
		return dtStart;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public int describeContents()
	{
		return 0;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	public void setDtEnd(String dtEnd)
	{
		this.dtEnd = dtEnd;
	}

	public void setInstanceId(String instanceId)
	{
		this.instanceId = instanceId;
	}

	public void setDtStart(String dtStart)
	{
		this.dtStart = dtStart;
	}
}
