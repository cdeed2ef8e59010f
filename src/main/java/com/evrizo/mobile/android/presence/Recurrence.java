/*
 * Describes a repeat rule as a frequency ordinal, an until string and a weekday bitmask, formats
 * the mask for JSON and parcels the three values in one fixed order, reading them back in the same
 * order.
 */
package com.evrizo.mobile.android.presence;

import android.os.Parcel;
import android.os.Parcelable;

public class Recurrence implements Parcelable
{


	/**
	 * freq stores ordinals of these constants, DAILY 0 to YEARLY 3, so reordering them would
	 * change what stored and parceled numbers mean.
	 */
	public static enum Frequency2
	{DAILY, WEEKLY, MONTHLY, YEARLY;

		/**
		 * The match is exact and case-sensitive; an unknown name such as "weekly" falls back to
		 * DAILY.
		 */
		public static Frequency2 stringToEnum(String frequencyStr)
		{
			Frequency2 freq = null;
			try
			{
				freq = Frequency2.valueOf(frequencyStr);
			}
			catch (IllegalArgumentException ex)
			{
				freq = Frequency2.DAILY;
			}
			return freq;
		}
	}

	private int freq = 0;
	private String until = null;
	private int byDayMask = 0;

	public static final Parcelable.Creator<Recurrence> CREATOR = new Parcelable.Creator<Recurrence>()
	{
		public Recurrence createFromParcel(Parcel in)
		{
			return new Recurrence(in);
		}

		public Recurrence[] newArray(int size)
		{
			return new Recurrence[size];
		}

	};

	public Recurrence(int freq, String until, int byDayMask)
	{
		this.freq = freq;
		this.until = until;
		this.byDayMask = byDayMask;
	}

	/**
	 * Days come out Sunday first whatever order they were set in: mask 35 (1+2+32) gives
	 * "SU,MO,FR" and 0 gives "". Bits above 64 are ignored.
	 */
	public String formatByDay()
	{
		String s = "";
		if ((byDayMask & 1) == 1)
		{
			s += "SU";
		}
		if ((byDayMask & 2) == 2)
		{
			if (s.length() != 0)
			{
				s += ",";
			}
			s += "MO";
		}
		if ((byDayMask & 4) == 4)
		{
			if (s.length() != 0)
			{
				s += ",";
			}
			s += "TU";
		}
		if ((byDayMask & 8) == 8)
		{
			if (s.length() != 0)
			{
				s += ",";
			}
			s += "WE";
		}
		if ((byDayMask & 16) == 16)
		{
			if (s.length() != 0)
			{
				s += ",";
			}
			s += "TH";
		}
		if ((byDayMask & 32) == 32)
		{
			if (s.length() != 0)
			{
				s += ",";
			}
			s += "FR";
		}
		if ((byDayMask & 64) == 64)
		{
			if (s.length() != 0)
			{
				s += ",";
			}
			s += "SA";
		}
		return s;

	}

	public void readFromParcel(Parcel in)
	{
		freq = in.readInt();
		until = in.readString();
		byDayMask = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int i)
	{
		out.writeInt(freq);
		out.writeString(until);
		out.writeInt(byDayMask);
	}

	public Recurrence(Parcel in)
	{
		readFromParcel(in);
	}

	public int getByDayMask()
	{
		return byDayMask;
	}

	/**
	 * freq must lie between 0 and 3; any other value makes the array index throw.
	 */
	public String getFreqName()
	{
		return Frequency2.values()[freq].name();
	}

	public int getFreq()
	{
		return freq;
	}

	public int describeContents()
	{
		return 0;
	}

	public String getUntil()
	{
		return until;
	}
}
