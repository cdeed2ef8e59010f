/*
 * Converts presence events between PresenceEvent objects and the server's JSON, which uses keys
 * such as "dt-start", "recur" and "instances". toJson goes through buildEventJson and
 * buildRecurrenceJson; parseEvents and parseEvent go the other way through parseRecurrence and
 * parseInstance. parseEvents also stores the calendar sync status and end date from the same
 * response in the SyncManager singleton, so each call replaces that shared state. JSON errors are
 * printed and swallowed, and the partly built result is returned.
 */
package com.evrizo.mobile.android.presence;

import android.text.TextUtils;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.presence.SyncManager;

public class PresenceJsonMapper
{

	/**
	 * Most string keys are written only for non-empty values, so null and "" both leave the key
	 * out; deleted and modifiable are always written.
	 */
	private JSONObject buildEventJson(PresenceEvent presenceEvent)
	{
		JSONObject presence = new JSONObject();
		try
		{
			if (!TextUtils.isEmpty(presenceEvent.getActivity()))
			{
				presence.put("activity", presenceEvent.getActivity());
			}
			if (!TextUtils.isEmpty(presenceEvent.getName()))
			{
				// getBytes uses the platform default charset and the bytes are decoded as UTF-8;
				// on Android, where the default is UTF-8, the name comes back unchanged.
				presence.put("name", new String((presenceEvent.getName()).getBytes(), StandardCharsets.UTF_8));
			}
			// Only null is checked here, so an empty note is still sent as "".
			if (presenceEvent.getNote() != null)
			{
				presence.put("note", new String(presenceEvent.getNote().getBytes(), StandardCharsets.UTF_8));
			}
			if (!TextUtils.isEmpty(presenceEvent.getPresenceId()))
			{
				presence.put("presenceId", presenceEvent.getPresenceId());
			}
			//set role
			if (!TextUtils.isEmpty(presenceEvent.getRole()))
			{
				presence.put("role", presenceEvent.getRole());
			}
			//set dt-start
			if (!TextUtils.isEmpty(presenceEvent.getDtStart()))
			{
				presence.put("dt-start", presenceEvent.getDtStart());
			}
			//set dt-end
			if (!TextUtils.isEmpty(presenceEvent.getDtEnd()))
			{
				presence.put("dt-end", presenceEvent.getDtEnd());
			}
			if (presenceEvent.getRecurrence() != null)
			{
				presence.put("recur", buildRecurrenceJson(presenceEvent.getRecurrence()));
			}
			// Skips the sentinel -1; a priority of 3 becomes "priority": 3.
			if (presenceEvent.getPriority() != -1)
			{
				presence.put("priority", presenceEvent.getPriority());
			}

			// Written even when false, so the server always gets both flags.
			presence.put("deleted", presenceEvent.isDeleted());
			presence.put("modifiable", presenceEvent.isModifiable());

			if (presenceEvent.getPriority() != -1)
			{
				presence.put("priority", presenceEvent.getPriority());

			}
			if (!TextUtils.isEmpty(presenceEvent.getSource()))
			{
				presence.put("source", presenceEvent.getSource());
			}
			// tzid is sent only when the HasTimeZones setting is on, with false as its default;
			// otherwise an event's tzid is dropped.
			if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.HasTimeZones, false))
			{
				if (!TextUtils.isEmpty(presenceEvent.getTzid()))
				{
					presence.put("tzid", presenceEvent.getTzid());
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return presence;
	}

	/**
	 * freq is always written, byday only for a nonzero mask and until only when set; freq 1 with
	 * mask 34 becomes {"freq":"WEEKLY","byday":"MO,FR"}.
	 */
	private JSONObject buildRecurrenceJson(Recurrence recurrence)
	{
		JSONObject recur = new JSONObject();
		// A null recurrence yields an empty object rather than null.
		if (recurrence != null)
		{
			try
			{
				recur.put("freq", recurrence.getFreqName());
				if (recurrence.getByDayMask() != 0)
				{
					recur.put("byday", recurrence.formatByDay());
				}
				if (recurrence.getUntil() != null)
				{
					recur.put("until", recurrence.getUntil());
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return recur;
	}

	/**
	 * A missing or empty "freq" leaves freq at 0, which is DAILY; "WEEKLY" gives ordinal 1.
	 */
	private Recurrence parseRecurrence(JSONObject jPresence)
	{
		int freq = 0;
		String until = null;
		String stringByDay;
		int byDay = 0;
		if (jPresence != null)
		{
			Recurrence.Frequency2 frequency2;
			String freqString = DateFormatter.optString(jPresence, "freq", null);
			if (!TextUtils.isEmpty(freqString))
			{
				frequency2 = Recurrence.Frequency2.stringToEnum(freqString);
				if (frequency2 != null)
				{
					freq = frequency2.ordinal();
				}
			}
			until = DateFormatter.optString(jPresence, "until", null);
			stringByDay = DateFormatter.optString(jPresence, "byday", null);

			//bit definitions:
			// 1 - SU
			// 2 - MO
			// 4 - TU
			// 8 - WE
			// 16 - TH
			// 32 - FR
			// 64 - SA
			if (!TextUtils.isEmpty(stringByDay))
			{

				// Each day is found by substring search, so order, separators and repeats do not
				// matter: "WE,MO" and "MOWE" both give 2 | 8 = 10. The test is case-sensitive, so
				// "mo" sets nothing.
				if (stringByDay.contains("MO"))
				{
					byDay = byDay | 2;
				}
				if (stringByDay.contains("TU"))
				{
					byDay = byDay | 4;
				}
				if (stringByDay.contains("WE"))
				{
					byDay = byDay | 8;
				}
				if (stringByDay.contains("TH"))
				{
					byDay = byDay | 16;
				}
				if (stringByDay.contains("FR"))
				{
					byDay = byDay | 32;
				}
				if (stringByDay.contains("SA"))
				{
					byDay = byDay | 64;
				}
				if (stringByDay.contains("SU"))
				{
					byDay = byDay | 1;
				}
			}
		}
		// A Recurrence is returned even for null input, with freq 0, no until and an empty mask.
		Recurrence recurrence = new Recurrence(freq, until, byDay);
		return recurrence;
	}

	/**
	 * A null object yields a blank instance; a missing "deleted" reads as false.
	 */
	private RecurrenceInstance parseInstance(JSONObject jInstance)
	{
		RecurrenceInstance recurrenceInstance = new RecurrenceInstance();
		if (jInstance != null)
		{
			recurrenceInstance.setDtEnd(DateFormatter.optString(jInstance, "dt-end", null));
			recurrenceInstance.setDtStart(DateFormatter.optString(jInstance, "dt-start", null));
			recurrenceInstance.setDeleted(jInstance.optBoolean("deleted", false));
			recurrenceInstance.setInstanceId(DateFormatter.optString(jInstance, "instanceId", null));
		}
		return recurrenceInstance;
	}

	/**
	 * A null event gives an empty JSON object instead of null.
	 */
	public JSONObject toJson(PresenceEvent presenceEvent)
	{
		JSONObject body = new JSONObject();

		if (presenceEvent != null)
		{
			body = buildEventJson(presenceEvent);
		}

		return body;
	}

	/**
	 * "presence" may hold an array of events or a single event object; both end up in the list,
	 * and a response with neither gives an empty list.
	 */
	public ArrayList<PresenceEvent> parseEvents(String result)
	{
		ArrayList<PresenceEvent> presenceEvents = new ArrayList<>();
		PresenceEvent presenceEvent = null;
		try
		{
			JSONObject jsonObject = new JSONObject(result);

			JSONArray jPresenceArray = jsonObject.optJSONArray("presence");
			if (jPresenceArray != null)
			{
				for (int i = 0; i < jPresenceArray.length(); i++)
				{
					// getJSONObject throws when an element is not an object; the catch then
					// returns the events parsed so far, and the SyncManager updates below are
					// skipped.
					presenceEvent = parseEvent(jPresenceArray.getJSONObject(i));
					presenceEvents.add(presenceEvent);
				}
			}
			else
			{
				if (jsonObject.optJSONObject("presence") != null)
				{
					presenceEvent = parseEvent(jsonObject.optJSONObject("presence"));
					presenceEvents.add(presenceEvent);
				}
			}

			// Runs even when no events were found; an absent key stores "" and so clears the
			// previous value.
			SyncManager.getInstance().setCalendarSyncStatus(DateFormatter.optString(jsonObject, "calendar-sync-status", ""));
			SyncManager.getInstance().setCalendarSyncEndDate(DateFormatter.optString(jsonObject, "calendar-sync-end-date", ""));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return presenceEvents;
	}

	/**
	 * A null argument gives a default event; missing keys leave fields null, priority at -1 and
	 * both flags false.
	 */
	public PresenceEvent parseEvent(JSONObject jPresence)
	{
		PresenceEvent presenceEvent = new PresenceEvent();
		try
		{

			if (jPresence != null)
			{
				presenceEvent.setActivity(DateFormatter.optString(jPresence, "activity", null));
				presenceEvent.setDtStart(DateFormatter.optString(jPresence, "dt-start", null));
				presenceEvent.setDtEnd(DateFormatter.optString(jPresence, "dt-end", null));
				String name = DateFormatter.optString(jPresence, "name", null);
				// An empty name is not set, so it stays null rather than "".
				if (!TextUtils.isEmpty(name))
				{
					presenceEvent.setName(new String(name.getBytes(), StandardCharsets.UTF_8));
				}
				presenceEvent.setPriority(jPresence.optInt("priority", -1));
				String note = DateFormatter.optString(jPresence, "note", null);
				if (!TextUtils.isEmpty(note))
				{
					presenceEvent.setNote(new String(note.getBytes(), StandardCharsets.UTF_8));
				}
				presenceEvent.setPresenceId(DateFormatter.optString(jPresence, "presenceId", null));
				presenceEvent.setRole(DateFormatter.optString(jPresence, "role", null));

				if (jPresence.optJSONObject("recur") != null)
				{
					presenceEvent.setRecurrence(parseRecurrence(jPresence.optJSONObject("recur")));
				}

				presenceEvent.setModifiable(jPresence.optBoolean("modifiable", false));
				presenceEvent.setDeleted(jPresence.optBoolean("deleted", false));
				presenceEvent.setSource(DateFormatter.optString(jPresence, "source", null));
				presenceEvent.setTzid(DateFormatter.optString(jPresence, "tzid", null));
				// Goes through the setter so the access right enum is derived from the same
				// string.
				presenceEvent.setFuturePresenceAccess(DateFormatter.optString(jPresence, "futurePresenceAccess", null));

				//parse instances
				if (jPresence.has("instances"))
				{
					// With no "instances" key the event's list stays null; a key holding neither
					// an array nor an object sets an empty list.
					ArrayList<RecurrenceInstance> recurrenceInstances = new ArrayList<>();
					RecurrenceInstance recurrenceInstance = null;
					JSONArray jInstancesArray = jPresence.optJSONArray("instances");
					if (jInstancesArray != null)
					{
						for (int i = 0; i < jInstancesArray.length(); i++)
						{
							// A non-object element throws, and the list is then never set on the
							// event.
							recurrenceInstance = parseInstance(jInstancesArray.getJSONObject(i));
							recurrenceInstances.add(recurrenceInstance);
						}
					}
					else if (jPresence.optJSONObject("instances") != null)
					{
						recurrenceInstance = parseInstance(jPresence.optJSONObject("instances"));
						recurrenceInstances.add(recurrenceInstance);
					}
					presenceEvent.setRecurrenceInstances(recurrenceInstances);
				}
			}

		}
		catch(
				JSONException e)

		{
			e.printStackTrace();
		}

		return presenceEvent;

	}
}
