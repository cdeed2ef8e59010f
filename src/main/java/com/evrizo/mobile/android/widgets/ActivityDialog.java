/*
 * Runs a two-step dialog flow for choosing a presence activity and an optional end time, then
 * hands the choice to the presence manager. onCreate reads the activities from the "acts" extra,
 * queries the personal presence rows and shows dialog 1. Dialog 1 lists the activities with a
 * green or red icon and a check mark on the entry that matches the current activity. Picking an
 * entry stores it in selectedActivity and opens dialog 2. There, radio buttons choose between no
 * end time and a date and time set with pickers, which write into the shared calendar field. OK
 * sends an update intent and finishes; cancelling either dialog or pressing back also finishes.
 */
package com.evrizo.mobile.android.widgets;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import app.ui.UiUtils;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.PersonalPresenceManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityDialog extends ListActivity implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	/**
	 * Presence rows from the contacts provider, managed by this activity; both dialogs reposition
	 * the cursor with moveCursorToType.
	 */
	private Cursor cursor;
	/**
	 * The end-time dialog once it has been created. The radio buttons, the OK button and the
	 * picker callbacks set its title or dismiss it through this field.
	 */
	private Dialog dialog;
	/**
	 * The adapter is handed this same list instance, so buildRows clears and refills it in place.
	 */
	private ArrayList<ActivityRow> rows = new ArrayList<ActivityRow>();
	private ActivityRowAdapter adapter = null;
	/**
	 * True only while the timed option is selected. The OK handler then sends a formatted end
	 * time; otherwise it sends "never".
	 */
	private boolean endTimeEnabled;

	/**
	 * Gathers the end date and time from the picker callbacks. It starts at the moment this
	 * activity was created.
	 */
	private Calendar calendar = Calendar.getInstance();

	/**
	 * Replaced by the "acts" extra when present; otherwise it stays empty, which gives an empty
	 * list.
	 */
	private ArrayList<UserActivity> activities = new ArrayList<UserActivity>();
	// Get selected activity
	protected UserActivity selectedActivity;

	/**
	 * Starts before the first row and stops on the first row whose "type" column equals the number
	 * as text. With no match the cursor ends after the last row, which callers test with
	 * isAfterLast.
	 */
	private void moveCursorToType(int type) {
		cursor.moveToPosition(-1);
		while(cursor.moveToNext())
			if(Integer.toString(type).equals(cursor.getString(cursor.getColumnIndex("type"))))
				break;
	}

	private void buildRows() {
		UserActivity currActivity = new UserActivity();

		// Fill current activity
		moveCursorToType(5);
		if(!cursor.isAfterLast())
			currActivity.setUserId(cursor.getString(cursor.getColumnIndex("data1")));

		// An existing list is cleared rather than replaced, because the adapter keeps a reference
		// to it.
		if(rows == null)
			rows = new ArrayList<ActivityRow>();
		else 
			rows.clear();
		
		// With no current id or no activity list, no rows are built and the list dialog is empty.
		if(currActivity.getId() !=null && activities!=null) {

			// Fill rows
			for(UserActivity act : activities) {

				UserActivityRow row = new UserActivityRow();
				row.activity = act;

				// Only the entry whose id equals the current activity's id gets the check mark.
				if(currActivity.getId().equals(act.getId()))
					row.checked = true;

				if(act.isActive())
					row.iconRes = R.drawable.ic_presence_green;
				else
					row.iconRes = R.drawable.ic_presence_red;

				rows.add(row);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiUtils.applyStatusBarColor(getWindow(), R.color.actionbar_color);
		// If intent exists - add activities
		if(getIntent().hasExtra("acts"))
			activities = getIntent().getParcelableArrayListExtra("acts");

		cursor = getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null);
		// Ties the cursor's lifecycle to this activity.
		startManagingCursor(cursor);
		
		// showDialog builds the dialog through onCreateDialog on first use and runs
		// onPrepareDialog before every show.
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 1:
			buildRows();
			endTimeEnabled = false;
			// Construct the dialog
			final Dialog activityDialog;
			// The adapter is created once and reused, so later shows depend on onPrepareDialog
			// rebuilding the rows and notifying it.
			if(adapter == null)
				adapter = new ActivityRowAdapter(this, android.R.layout.select_dialog_item, rows);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_set_activity)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int position) {
						// Set Activity
						selectedActivity = ((UserActivityRow) rows.get(position)).activity;
						// The list dialog is dismissed before the end-time dialog opens, so only
						// one dialog is on screen.
						d.dismiss();
						showDialog(2);
					}
				});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ActivityDialog.this.finish();
				}
			});
			activityDialog = builder.create();
			
			return activityDialog;
		case 2:
			AlertDialog.Builder endTimeDialogBuilder = new AlertDialog.Builder(this);
			endTimeDialogBuilder.setTitle(R.string.dialog_set_end_time);
			
			LayoutInflater dateTimeLayoutInflater = LayoutInflater.from(this);
			
			// LinearLayout01 in this layout is the date and time section that the radio buttons
			// show or hide.
			final View dateTimeLayout = dateTimeLayoutInflater.inflate(R.layout.datetime, findViewById(R.id.LinearLayout01));
			TextView titleMessage = dateTimeLayout.findViewById(R.id.TextView01);
			moveCursorToType(5);
			String message = getString(R.string.dialog_set_end_time_message, selectedActivity.getName());
			titleMessage.setText(message);
			
			final RadioButton forever = dateTimeLayout.findViewById(R.id.RadioButton02);
			final RadioButton timedTime = dateTimeLayout.findViewById(R.id.RadioButton01);
			
			// Each option unchecks the other by hand, updates endTimeEnabled and the section's
			// visibility, and retitles the dialog. The forever option uses the plain title; the
			// timed option uses the calendar's current date.
			forever.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					endTimeEnabled = false;
					timedTime.setChecked(false);
					dateTimeLayout.findViewById(R.id.LinearLayout01).setVisibility(View.GONE);
					dialog.setTitle(R.string.dialog_set_end_time);
				}
			});
			
			timedTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					forever.setChecked(false);
					endTimeEnabled = true;
					dateTimeLayout.findViewById(R.id.LinearLayout01).setVisibility(View.VISIBLE);
					dateTimeLayout.findViewById(R.id.TimePicker01).setSelected(true);
					dialog.setTitle(DateFormatter.formatDate(calendar.getTime(), ActivityDialog.this));
				}
			});
			
			endTimeDialogBuilder.setView(dateTimeLayout);
			
			// The OK button belongs to the custom layout, not to the builder, so its handler
			// dismisses the dialog itself.
			Button okButton = dateTimeLayout.findViewById(R.id.OkButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Get timed datetime
					dateTimeLayout.findViewById(R.id.TimePicker01).setSelected(false);
					// Extras are the selected activity's id, the end time as an ISO date or
					// "never", and whether the activity counts as available.
					Intent i = new Intent(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
					i.putExtra("set_act", selectedActivity.getId());
					if(endTimeEnabled)
						i.putExtra("set_timed", DateFormatter.formatIsoDate(calendar.getTime()));
					else
						i.putExtra("set_timed", "never");
					i.putExtra("set_availability", selectedActivity.isActive());

					dateTimeLayout.findViewById(R.id.LinearLayout01).setVisibility(View.GONE);
					// Make the receiver explicit
					i.setPackage(getPackageName());

					PersonalPresenceManager.getInstance().updatePresence(i);
					
					ActivityDialog.this.finish();
					dialog.dismiss();
				}
			});
			endTimeDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ActivityDialog.this.finish();
				}
			});
			
			// Stored in the field so the listeners and onPrepareDialog reach this same dialog.
			dialog = endTimeDialogBuilder.create();
			break;
		default:
			return null;
		}
		// Case 1 returns inside the switch, so only case 2 reaches this line.
		return dialog;
	}

	@Override
	public void onDateChanged(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
		// Calendar months are zero-based like monthOfYear, so the value is stored unchanged; March
		// arrives as 2.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DATE, dayOfMonth);
		// Update dialog title
		dialog.setTitle(DateFormatter.formatDate(calendar.getTime(), this));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Get selected activity
		selectedActivity = ((UserActivityRow) rows.get(position)).activity;
		showDialog(2);
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 1:
			// Rebuilding before each show refreshes the check marks and icons from the current
			// cursor.
			buildRows();
			adapter.notifyDataSetChanged();
			break;
		case 2:
			// Configure RadioButtons
			RadioButton forever = dialog.findViewById(R.id.RadioButton02);
			RadioButton timedTime = dialog.findViewById(R.id.RadioButton01);
			
			// Each show resets the dialog to the forever option and sets both pickers to the
			// current date and time, with this activity as their listener.
			forever.setChecked(true);
			timedTime.setChecked(false);
			
			// Initialize DatePicker
			Calendar now = Calendar.getInstance();
			
			DatePicker datePickerView = dialog.findViewById(R.id.DatePicker01);
			datePickerView.init(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), this);
			
			TimePicker timePickerView = dialog.findViewById(R.id.TimePicker01);
			// The time picker follows the device's 12-hour or 24-hour setting.
			timePickerView.setIs24HourView(DateFormat.is24HourFormat(getApplicationContext()));
			timePickerView.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
			timePickerView.setCurrentMinute(now.get(Calendar.MINUTE));
			timePickerView.setOnTimeChangedListener(this);
			
			TextView messageView = dialog.findViewById(R.id.SetTime).findViewById(R.id.TextView01);
			messageView.setText(getString(R.string.dialog_set_end_time_message, selectedActivity.getName()));
			// this.dialog is the field, not the parameter; for id 2 both refer to the end-time
			// dialog.
			this.dialog.setTitle(R.string.dialog_set_end_time);
			break;
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Only the hour and minute change here; the date parts keep the values set by
		// onDateChanged.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		// Update dialog title
		dialog.setTitle(DateFormatter.formatDate(calendar.getTime(), this));
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes the activity at once, whichever dialog is showing.
		finish();
	}
	
	/*
	 * Class for grouping activity
	 */
	class ActivityRow {
		boolean checked;
		int iconRes;
		
	}
	
	class UserActivityRow extends ActivityRow {
		UserActivity activity;

		@Override
		public String toString() {
			// ArrayAdapter puts toString into text1, so each row shows the activity name.
			return activity.getName();
		}
	}
	
	/**
	 * Adds the presence icon and check mark to each standard row view that the parent adapter
	 * produces.
	 */
	class ActivityRowAdapter extends ArrayAdapter<ActivityRow> {

		/**
		 * The same list passed to the parent, kept so getView can read each row's icon and check
		 * state.
		 */
		private ArrayList<ActivityRow> rows;

		public ActivityRowAdapter(Context context, int textViewResourceId, ArrayList<ActivityRow> objects) {
			super(context, textViewResourceId, objects);
			this.rows = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView text = v.findViewById(android.R.id.text1);
			// The check icon goes on the right; 0 means no drawable.
			int checkIcon = rows.get(position).checked?R.drawable.ic_check_normal_light:0;
			text.setCompoundDrawablesWithIntrinsicBounds(rows.get(position).iconRes, 0, checkIcon, 0);
			// Converts 5 dp to pixels, rounded to the nearest whole pixel: at density 1.5 this is
			// (int)(7.5 + 0.5) = 8.
			text.setCompoundDrawablePadding((int)(5.0f * getResources().getDisplayMetrics().density + 0.5f));
			return v;
		}
	}
}
