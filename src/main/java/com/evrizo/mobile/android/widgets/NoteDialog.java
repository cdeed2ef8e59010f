/*
 * Lets the user edit a presence note in a dialog and sends it to the presence manager only if it
 * changed. onCreate shows dialog 3, which queries the personal presence rows and fills the text
 * field with the stored note. It also wires a clear button whose visibility follows whether the
 * field holds text. OK compares the stored note with the field and posts an update intent only
 * when they differ. OK, Cancel and cancelling the dialog each finish the activity.
 */
package com.evrizo.mobile.android.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.UiUtils;

import com.evrizo.mobile.android.PersonalPresenceManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.providers.ContactsProvider;

public class NoteDialog extends AppCompatActivity {

	/**
	 * Starts before the first row and stops at the first row whose "type" text matches. Without a
	 * match the cursor ends after the last row.
	 */
	private void moveCursorToType(Cursor cursor, int type) {
		cursor.moveToPosition(-1);
		while(cursor.moveToNext())
			if(Integer.toString(type).equals(cursor.getString(cursor.getColumnIndex("type"))))
				break;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		UiUtils.applyStatusBarColor(getWindow(), R.color.actionbar_color);
		
		// The first showDialog call builds the dialog through onCreateDialog with id 3.
		showDialog(3);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String noteText = null;
		final Dialog noteDialog;
		
		switch(id) {
		case 3:
			final Cursor cursor = getContentResolver().query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null);
			// Ties the cursor to this activity's lifecycle. The OK listener below keeps reading it
			// after onCreateDialog returns.
			startManagingCursor(cursor);
			
			// Init and construct the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.presence_note_tile));

			final View view = LayoutInflater.from(this).inflate(R.layout.edittext_with_clear_button, null);
			final ImageView clearButtonImageView = view.findViewById(R.id.clearButtonImageView);
			
			final EditText noteEdit = view.findViewById(R.id.NoteEditText);
			// Plain text with sentence capitalisation; the keyboard's action key shows Done.
			noteEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			noteEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			
			moveCursorToType(cursor, 4);
			// The type 4 row holds the current note in "data1". The note is null when that column
			// is missing or no type 4 row is found.
			noteText = (cursor.getColumnIndex("data1") == -1
					|| cursor.getCount() <= 0 || cursor.isAfterLast())?null:cursor.getString(cursor.getColumnIndex("data1"));

			clearButtonImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					noteEdit.setText("");
				}
			});
			
			// A stored note fills the field with the caret at its end; for the note "Out", the
			// caret goes to 3.
			if(noteText != null) {
				noteEdit.setText(noteText);
				noteEdit.setSelection(noteText.length());
			}
			
			// The watcher is added after the initial setText, so until the first edit the clear
			// button keeps its visibility from the layout.
			noteEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				
				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() == 0)
						clearButtonImageView.setVisibility(View.INVISIBLE);
					else
						clearButtonImageView.setVisibility(View.VISIBLE);
				}
			});
			
			builder.setView(view);
			
			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int position) {
					// The stored note is read again at click time rather than reusing noteText.
					moveCursorToType(cursor, 4);
					// Get note before change
					String oldNote = (cursor.getColumnIndex("data1") == -1
							|| cursor.getCount() <= 0 || cursor.isAfterLast())?null:cursor.getString(cursor.getColumnIndex("data1"));
					// Get new note
					String newNote = noteEdit.getText().toString();

					// If note changed, update presence
					if(oldNote == null || !oldNote.equals(newNote)) {
						// With no stored note, any text is sent, even empty text. Otherwise equal
						// text sends nothing: a stored "Away" with a field holding "Away" skips
						// the update.
						Intent i = new Intent(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
						i.putExtra("set_note", newNote);
						// Make the receiver explicit
						i.setPackage(getPackageName());
						// Update presence
						PersonalPresenceManager.getInstance().updatePresence(i);
					}
					// The activity finishes whether or not an update was sent.
					NoteDialog.this.finish();
				}
			});
			
			builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int position) {
					NoteDialog.this.finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					NoteDialog.this.finish();
				}
			});
			noteDialog = builder.create();
			break;
		default:
			// Any other id gives null, so no dialog is shown.
			noteDialog = null;
			break;
		}
		return noteDialog;
	}
}
