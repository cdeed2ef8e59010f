/*
 * Holds one presence entry, with its text fields, priority, flags, optional recurrence rule and
 * recurrence instances, and carries it between Android components as a Parcelable. writeToParcel
 * and readFromParcel must list the same values in the same order: nine strings, the raw access
 * string, the priority, two flag bytes, the recurrence and the instance list. The access right
 * itself is never parceled; ContactsManager.PresenceAccesRight.getEnum derives it from the raw
 * string whenever that string is set or read back.
 */
package com.evrizo.mobile.android.presence;

import android.os.Parcel;
import android.os.Parcelable;

import com.evrizo.mobile.android.ContactsManager;

import java.util.ArrayList;

public class PresenceEvent implements Parcelable
{

	public static final Parcelable.Creator<PresenceEvent> CREATOR = new Parcelable.Creator<PresenceEvent>()
	{
		public PresenceEvent createFromParcel(Parcel in)
		{
			return new PresenceEvent(in);
		}

		public PresenceEvent[] newArray(int size)
		{
			return new PresenceEvent[size];
		}
	};

	private String activity = null;
	private String note = null;
	private String name = null;
	private String presenceId = null;
	private String role = null;
	private String dtStart = null;
	private String dtEnd = null;
	private String source = null;
	private Recurrence recurrence = null;
	private ArrayList<RecurrenceInstance> recurrenceInstances;
	/**
	 * -1 marks an unset priority; PresenceJsonMapper leaves it out of the JSON and uses it as the
	 * default when parsing.
	 */
	private int priority = -1;
	boolean modifiable = false;
	boolean deleted = false;
	private String tzid = null;
	//future presence access related parameter
	private String futurePresenceAccessValue = null;
	/**
	 * Stays NONE until setFuturePresenceAccess or readFromParcel replaces it with the value
	 * getEnum derives.
	 */
	private ContactsManager.PresenceAccesRight presenceAccess = ContactsManager.PresenceAccesRight.NONE;

	public void readFromParcel(Parcel in)
	{
		activity = in.readString();
		note = in.readString();
		name = in.readString();
		presenceId = in.readString();
		role = in.readString();
		dtStart = in.readString();
		dtEnd = in.readString();
		source = in.readString();
		tzid = in.readString();

		futurePresenceAccessValue = in.readString();
		// Recomputed here rather than read, which keeps it in step with the raw string just read.
		presenceAccess = ContactsManager.PresenceAccesRight.getEnum(futurePresenceAccessValue);

		priority = in.readInt();
		// Any nonzero byte reads as true, matching the 1 or 0 that writeToParcel writes.
		modifiable = in.readByte() != 0;
		deleted = in.readByte() != 0;
		// Finds Recurrence's CREATOR through this class's loader; a null recurrence written by
		// writeParcelable reads back as null.
		recurrence = in.readParcelable(getClass().getClassLoader());
		recurrenceInstances = new ArrayList<>();
		// readList appends into the list it is given, so a fresh list is made first; a list that
		// was null when written comes back empty, not null.
		in.readList(recurrenceInstances, RecurrenceInstance.class.getClassLoader());
	}

	public void setFuturePresenceAccess(String futurePresenceAccessValue)
	{
		this.futurePresenceAccessValue = futurePresenceAccessValue;
		presenceAccess = ContactsManager.PresenceAccesRight.getEnum(futurePresenceAccessValue);
	}

	@Override
	public void writeToParcel(Parcel out, int i)
	{
		out.writeString(activity);
		out.writeString(note);
		out.writeString(name);
		out.writeString(presenceId);
		out.writeString(role);
		out.writeString(dtStart);
		out.writeString(dtEnd);
		out.writeString(source);
		out.writeString(tzid);
		out.writeString(futurePresenceAccessValue);

		out.writeInt(priority);
		out.writeByte((byte) (modifiable ? 1 : 0));
		out.writeByte((byte) (deleted ? 1 : 0));
		out.writeParcelable(recurrence, i);
		out.writeList(recurrenceInstances);
	}

	public PresenceEvent(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Leaves recurrenceInstances null, unlike the Parcel constructor, which always produces a
	 * list.
	 */
	public PresenceEvent()
	{
	}

	public String getActivity()
	{
		return activity;
	}

	public String getDtEnd()
	{
		return dtEnd;
	}

	public String getNote()
	{
		return note;
	}

	public String getPresenceId()
	{
		return presenceId;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public void setRecurrence(Recurrence recurrence)
	{
		this.recurrence = recurrence;
	}

	public void setRecurrenceInstances(ArrayList<RecurrenceInstance> recurrenceInstances)
	{
		this.recurrenceInstances = recurrenceInstances;
	}

	public void setRole(String role)
	{
		this.role = role;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public void setDtStart(String dtStart)
	{
		this.dtStart = dtStart;
	}

	public void setTzid(String tzid)
	{
		this.tzid = tzid;
	}

	public int describeContents()
	{
		return 0;
	}

	public int getPriority()
	{
		return priority;
	}

	public Recurrence getRecurrence()
	{
		return recurrence;
	}

	public String getName()
	{
		return name;
	}

	public ArrayList<RecurrenceInstance> getRecurrenceInstances()
	{
		return recurrenceInstances;
	}

	public String getRole()
	{
		return role;
	}

	public String getSource()
	{
		return source;
	}

	public String getDtStart()
	{
		return dtStart;
	}

	public String getTzid()
	{
		return tzid;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public boolean isModifiable()
	{
		return modifiable;
	}

	public void setActivity(String activity)
	{
		this.activity = activity;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	public void setDtEnd(String dtEnd)
	{
		this.dtEnd = dtEnd;
	}

	public void setModifiable(boolean modifiable)
	{
		this.modifiable = modifiable;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	public void setPresenceId(String presenceId)
	{
		this.presenceId = presenceId;
	}
}
