/*
 * Shows one contact's details screen: name and avatar, presence (activity, role and note), vCard
 * rows for calling, SMS, email, address and directory fields, a future-presence schedule, call
 * transfer and a communication log. onCreateView binds the first data from the fragment arguments.
 * After that, reloadContact fetches the contact and vCard on an IO thread, stores them in the
 * shared contactInfo and, on the main thread, rebinds each section in order. Presence and
 * contact-status edits go to PresenceManager, ContactsManager2 or ContactsManager, and most of
 * their callbacks end in reloadContact, so the screen redraws from fetched data. bindContactHeader
 * must set the access-right fields before bindPresence and bindFutureEvents read them.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.settings.BelrazoHelper;
import app.contacts.ContactApi;
import app.contacts.ContactInfoLoader;
import app.contacts.ContactUtils;
import app.contacts.ContactsManager2;
import app.event.viewmodel.ContactEventsViewModel;
import app.presence.PresenceCallback;
import app.presence.PresenceManager;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.BluetoothPermissionRequester;
import com.evrizo.mobile.android.CallTransferManager;
import com.evrizo.mobile.android.ConnectionListener;
import com.evrizo.mobile.android.ContactSharer;
import com.evrizo.mobile.android.ContactsManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.DirectoryField;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.IllegalRoleIdException;
import com.evrizo.mobile.android.MenuSettingsLoader;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.Role;
import com.evrizo.mobile.android.StateListener;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactDTO;
import com.evrizo.mobile.android.rx.services.contacts.model.ContactWithVCard;
import com.evrizo.mobile.android.rx.services.contacts.model.VcardDTO;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import imaging.BitmapUtils;

import logging.Logger2;

import navigation.HistoryActions;

import java.util.Collection;
import java.util.LinkedList;

import org.json.JSONObject;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

/**
 * Implements ConnectionListener and StateListener so that connection or online-state changes call
 * reloadContact, and OnRefreshListener for pull-to-refresh. It also passes itself to
 * CommunicationHistoryAdapter as that adapter's host.
 */
public class ContactDetailsFragment extends BaseFragment
		implements ConnectionListener, SwipeRefreshLayout.OnRefreshListener, StateListener, PlaybackHost {

	/**
	 * This value ties the SetPresenceEndTimeFragment result back to onActivityResult.
	 */
	final int requestCode = 1000;
	/**
	 * Kept from onCreateOptionsMenu so setMenuEnabled can toggle the action bar item while an
	 * update is running. It stays null until the menu is created, and setMenuEnabled does nothing
	 * before then.
	 */
	private Menu optionsMenu = null;
	/**
	 * Set by bindPresence from the contact's current activity and passed to
	 * SetPresenceEndTimeFragment under the "availability" key.
	 */
	private boolean availability = false;
	/**
	 * Spinners fire onItemSelected when an adapter is set or setSelection is called from code.
	 * These flags are reset to false on each bind and become true only on a real touch, so only
	 * selections the user makes send updates.
	 */
	private boolean activitySpinnerTouched = false;
	private boolean roleSpinnerTouched = false;
	/**
	 * Null until bindTransfer runs. setTransferEnabled returns early while it is null, because the
	 * transfer listener can fire before the view is bound.
	 */
	private View transferLayout = null;
	/**
	 * Both flags are set by bindContactHeader and read by onPrepareOptionsMenu to choose the
	 * delete item and the action bar icon.
	 */
	boolean isInternal = false;
	boolean isLocal = false;
	/**
	 * Raw status string from the DTO. It is compared with ContactsManager.ContactStatus names to
	 * pick menu icons, dialog text and allowed actions, and an empty value counts as no status.
	 */
	String contactStatus = null;
	private static ContactDetailsFragment instance;
	/**
	 * Shared holder for the DTO, vCard and avatar bitmap, all null at first. onCreateView fills it
	 * from the arguments, reloadContact replaces the DTO and vCard, and loadAvatar or the
	 * profilePicture argument sets the bitmap.
	 */
	private CombinedContactInfo contactInfo = new CombinedContactInfo(null, null, null);
	/**
	 * Created lazily in bindLogs and released and nulled in onPause, so the next cursor builds a
	 * fresh adapter.
	 */
	private CommunicationHistoryAdapter logAdapter = null;
	/**
	 * Name from the arguments, used only when the DTO has no full name.
	 */
	private String displayName;
	private ImageView avatarView;
	private String contactName;
	private Boolean isChatEnabled;
	/**
	 * Parsed in bindContactHeader from the presence access strings. A missing string becomes NONE,
	 * and WRITE switches the matching section to an editable control.
	 */
	private ContactsManager.PresenceAccesRight futureAccess = null;
	private ContactsManager.PresenceAccesRight activityAccess = null;
	private ContactsManager.PresenceAccesRight roleAccess = null;
	private ContactsManager.PresenceAccesRight noteAccess = null;
	private ProgressBar activityProgressBar;
	private ProgressBar roleProgressBar;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Created once in bindFutureEvents for the argument contact id and then reused; each bind
	 * clears it and attaches it again.
	 */
	private PresenceScheduleView futureEventsAdapter = null;
	private ImageButton customActivityButton;
	private SetPresenceEndTimeFragment endTimeFragment;
	/**
	 * Note last shown. showNoteEditor compares new text with it to skip sending an unchanged note.
	 */
	private String presenceNote;
	/**
	 * Raw activity expiration string, passed as "expiry_time" to the end-time dialog.
	 */
	private String expiryTime = "";
	private ContactEventsViewModel contactViewModel;
	private Spinner roleSpinner;
	/**
	 * Current ids let the spinner listeners ignore a re-selection of the activity or role the
	 * contact already has.
	 */
	private String currentActivityId;
	private Spinner activitySpinner;
	private String currentRoleId;
	/**
	 * Created once, on the first bundle callback that has an activity, then reused for permission
	 * requests.
	 */
	private BluetoothPermissionRequester callLogLauncher;
	/**
	 * Greys out and disables the transfer row while a transfer runs. It is registered in onResume
	 * and removed in onPause.
	 */
	private CallTransferManager.TransferStateListener callStateListener = new CallTransferManager.TransferStateListener() {
		@Override
		public void onTransferActive() {
			setTransferEnabled(false);
		}

		@Override
		public void onTransferIdle() {
			setTransferEnabled(true);
		}
	};

	public ContactDetailsFragment() {
		super();
	}

	/**
	 * Asks the view model for this contact's events. The isAdded check guards calls that arrive
	 * from async callbacks after detach. Results come back through the LiveData observed in
	 * onCreateView.
	 */
	private void loadContactFromArguments() {
		if (isAdded()) {
			contactViewModel.loadContactEvents(getArguments());
		}
	}

	/**
	 * A positive image id means a photo exists, and it is fetched on an IO thread. The result is
	 * delivered on the main thread into contactInfo.bitmap. On error, or with an id of 0 or less,
	 * the bitmap is cleared and bindAvatar shows the placeholder.
	 */
	private void loadAvatar(int imageID, String contactID) {
		if (imageID > 0)
			ContactApi.getInstance(getActivity()).fetchPhoto(contactID,
							"" + imageID)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Observer<Bitmap>() {
						@Override
						public void onError(Throwable e) {
							contactInfo.bitmap = null;
							bindAvatar(avatarView);

						}

						@Override
						public void onComplete() {

						}

						@Override
						public void onNext(Bitmap bitmap) {
							contactInfo.bitmap = bitmap;
							bindAvatar(avatarView);
						}

						@Override
						public void onSubscribe(Disposable disposable) {
						}
					});
		else {
			contactInfo.bitmap = null;
			bindAvatar(avatarView);
		}
	}

	/**
	 * Needs a non-null presence on the DTO and access fields already set by bindContactHeader. The
	 * visibility it sets here is later overwritten by the final check in bindContactHeader, which
	 * runs after this method returns.
	 */
	private void bindPresence(final View view) {
		if ("PERSONAL".equals(contactInfo.contactDTO.getType())) {
			view.setVisibility(View.GONE);
		}
		// Compares the raw access strings with the NONE name, unlike the parsed fields used
		// everywhere else.
		if (ContactsManager.PresenceAccesRight.NONE.name().equals(contactInfo.contactDTO.getPresence().getNoteAccess())
				&& ContactsManager.PresenceAccesRight.NONE.name().equals(contactInfo.contactDTO.getPresence().getRoleAccess())
				&& ContactsManager.PresenceAccesRight.NONE.name().equals(contactInfo.contactDTO.getPresence().getActivityAccess())) {
			view.setVisibility(View.GONE);
		}
		TextView noteText = view.findViewById(R.id.noteTextField);
		presenceNote = contactInfo.contactDTO.getPresence().getNote();
		noteText.setText(presenceNote);
		// Only WRITE access makes the note editable. It gets an edit icon, and a tap opens the
		// editor with the current note.
		if (noteAccess == ContactsManager.PresenceAccesRight.WRITE) {
			noteText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_content_edit, 0);
			noteText.setClickable(true);
			noteText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNoteEditor(presenceNote);
				}
			});
		} else {
			// Clears any edit icon left by an earlier bind with WRITE access.
			noteText.setCompoundDrawables(null, null, null, null);
		}

		TextView activityText = view.findViewById(R.id.activity_textview);
		LinearLayout icontext = view.findViewById(R.id.presence_icon_text);
		currentActivityId = contactInfo.contactDTO.getPresence().getActivity().getId();

		String activityName = "";
		// An unknown activity id, whether it throws or returns null, and a null name all end as an
		// empty label.
		try {
			activityName = UserConfigManager.getInstance().getActivity(currentActivityId) != null
					? UserConfigManager.getInstance().getActivity(currentActivityId).getName()
					: "";
			if (activityName == null) {
				activityName = "";
			}
		} catch (IllegalActivityIdException e) {
			activityName = "";
		}

		expiryTime = contactInfo.contactDTO.getPresence().getActivity().getExpiration();
		String endTime = "";
		// Empty or "never" means no end. Any other value is parsed and formatted for display, so
		// endTime stays "" for open-ended activities.
		if (expiryTime != null && expiryTime.length() > 0 && !expiryTime.equals("never")) {
			endTime = DateFormatter.formatDate(
					DateFormatter.parseDate(contactInfo.contactDTO.getPresence().getActivity().getExpiration()),
					getActivity().getApplicationContext());
		}

		// Icon choice: available gives green and unavailable gives red, and being in a call
		// replaces either with the line-state icon. For example, an available contact in a call
		// shows ic_line_state, while availability stays true.
		int presence = 0;
		if (contactInfo.contactDTO.getPresence().getActivity().isAvailable()) {
			presence = R.drawable.ic_presence_green;
			availability = true;
		} else if (!contactInfo.contactDTO.getPresence().getActivity().isAvailable()) {
			presence = R.drawable.ic_presence_red;
			availability = false;
		}

		if (contactInfo.contactDTO.isIncall()) {
			presence = R.drawable.ic_line_state;
		}
		activitySpinner = view.findViewById(R.id.activity_spinner);
		customActivityButton = view.findViewById(R.id.custom_activity_button);

		// WRITE access turns the activity into a spinner plus a custom-end-time button. Otherwise
		// the activity is shown as a read-only icon and text.
		if (activityAccess == ContactsManager.PresenceAccesRight.WRITE) {

			roleProgressBar = view.findViewById(R.id.progress_bar_role);
			activityProgressBar = view.findViewById(R.id.progress_bar_activity);
			activityText.setVisibility(View.GONE);
			icontext.setVisibility(View.GONE);

			view.findViewById(R.id.activity_spinner_layout).setVisibility(View.VISIBLE);

			UserActivitySpinnerAdapter activitySpinnerAdapter = new UserActivitySpinnerAdapter(getActivity(),
					android.R.layout.simple_spinner_item, UserConfigManager.getInstance().getActivities());

			// Makes the collapsed spinner row for the current activity show the contact's real
			// icon, activity name and end time instead of the template activity's defaults.
			activitySpinnerAdapter.setOverride(presence, activityName, endTime, currentActivityId);
			activitySpinnerAdapter.setDropDownViewResource(R.layout.spinner_activity_layout);

			activitySpinner.setAdapter(activitySpinnerAdapter);

			// Reset before the selection set from code, so the listener ignores that selection.
			activitySpinnerTouched = false;
			int position = findActivityPosition(currentActivityId);

			// Skipped when the id is not found (-1) or the adapter is empty. Passing false selects
			// without animation.
			if (position > -1 && activitySpinner.getAdapter().getCount() > 0) {
				activitySpinner.setSelection(position, false);
			}

			activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(final AdapterView<?> parent, View v, final int selectedPosition, long id) {
					final UserActivitySpinnerAdapter adapter = (UserActivitySpinnerAdapter) activitySpinner
													.getAdapter();
					final UserActivity activity = activitySpinnerAdapter.getItem(selectedPosition);

					// Acts only after a touch, and only when the chosen activity differs from the
					// current one.
					if (activitySpinnerTouched && activity != null) {
						if (!TextUtils.equals(currentActivityId, activity.getId())) {
							// Icon 0 and a null name remove the contact-specific icon, name and
							// end time, so the row falls back to the chosen activity's own name
							// and active-state icon until the reload rebinds it.
							adapter.setOverride(0, null, null, activity.getId());

							activitySpinner.setSelection(selectedPosition);

							getArguments().getString("contact.id");
							// Changing activity from the spinner always sends a null availability
							// and the expiry "never".
							updatePresence(contactInfo.contactDTO.getId(), activity.getId(),
											null, "never");
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			activitySpinner.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returns false so the spinner still handles the touch and opens its
					// drop-down.
					activitySpinnerTouched = true;
					return false;
				}
			});
			customActivityButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A fresh dialog each time, seeded with the current expiry, the selected
					// activity and the availability. setTargetFragment with requestCode sends its
					// result to onActivityResult.
					endTimeFragment = new SetPresenceEndTimeFragment();

					Bundle args = new Bundle();
					args.putString("expiry_time", expiryTime);

					UserActivity currentActivity = getSelectedActivity();
					if (currentActivity != null) {
						args.putString("activity_id", currentActivity.getId());
					}

					args.putBoolean("availability", availability);
					args.putBoolean("contacts_presence", true);
					endTimeFragment.setArguments(args);

					endTimeFragment.show(getFragmentManager().beginTransaction(), "endtimefragment");
					endTimeFragment.setTargetFragment(ContactDetailsFragment.this, requestCode);

				}
			});
			customActivityButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Press feedback: alpha drops to 0.5 on down and returns to 1.0 on up or
					// cancel. Returning false lets the click still fire.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							customActivityButton.setAlpha(0.5f);
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							customActivityButton.setAlpha(1.0f);
							break;
					}
					return false;
				}
			});
		} else {
			// Read-only mode hides the spinner and shows the computed icon and name directly.
			activityText.setVisibility(View.VISIBLE);
			icontext.setVisibility(View.VISIBLE);
			view.findViewById(R.id.activity_spinner_layout).setVisibility(View.GONE);
			CircleImageView presenceIcon = view.findViewById(R.id.image1);
			presenceIcon.setVisibility(View.VISIBLE);
			presenceIcon.setImageResource(presence);
			activityText.setText(activityName);

			// The end line is filled only when there is an end time, with the time in bold after
			// the localized prefix.
			if (!TextUtils.isEmpty(endTime)) {
				TextView endText = view.findViewById(R.id.activity_expiry_textview);
				endText.setText(Html.fromHtml(
								getString(R.string.presence_activity_ends)
												+ " <b>" + endTime + "</b>",
								Html.FROM_HTML_MODE_LEGACY));

				endText.setVisibility(View.VISIBLE);
			}

		}

		TextView roleView = view.findViewById(R.id.roleTextField);
		roleSpinner = view.findViewById(R.id.role_spinner);
		String roleId = contactInfo.contactDTO.getPresence().getRole();
		currentRoleId = roleId;

		// Role follows the same pattern as activity: WRITE gives a spinner that pushes changes,
		// and anything else gives plain text.
		if (roleAccess == ContactsManager.PresenceAccesRight.WRITE) {

			roleProgressBar = view.findViewById(R.id.progress_bar_role);
			roleView.setVisibility(View.GONE);
			roleSpinner.setVisibility(View.VISIBLE);

			final RoleSpinnerAdapter roleSpinnerAdapter = new RoleSpinnerAdapter(getActivity(),
							android.R.layout.simple_spinner_item, UserConfigManager.getInstance().getRoles());
			roleSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			roleSpinner.setAdapter(roleSpinnerAdapter);

			roleSpinnerTouched = false;
			int position = findRolePosition(roleId);

			// No position is selected when the role id is empty or not among the configured roles.
			if (position > -1) {
				roleSpinner.setSelection(position);
			}
			roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					if (roleSpinnerTouched) {
						RoleSpinnerAdapter adapter = (RoleSpinnerAdapter) roleSpinner.getAdapter();
						final Role role = roleSpinnerAdapter.getItem(position);

						if (role != null) {
							if (!TextUtils.equals(currentRoleId, role.getId())) {
								// Role updates use the "contact.id" argument as the target, while
								// activity updates use the DTO id.
								String contactUri = getArguments()
												.getString("contact.id");
								roleProgressBar.setVisibility(View.VISIBLE);
								// Both outcomes post reloadContact to the main thread, so the
								// spinner is rebound from fetched data. A failure also shows a
								// toast.
								PresenceManager.getInstance().setRole(contactUri, role.getId(),
												new PresenceCallback() {

													@Override
													public void onSuccess() {
														EvrizoApplication.runOnMainThread(new Runnable() {
															@Override
															public void run() {
																reloadContact();
															}
														});
														roleProgressBar.setVisibility(View.GONE);
													}

													@Override
													public void onFailure() {
														EvrizoApplication.runOnMainThread(new Runnable() {
															@Override
															public void run() {
																reloadContact();
															}
														});
														roleProgressBar.setVisibility(View.GONE);
														EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_update_presence, Toast.LENGTH_SHORT);
													}
												});
							}
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			roleSpinner.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					roleSpinnerTouched = true;
					return false;
				}
			});

		} else {
			// Read-only role name. An unknown role, whether it throws or returns null, leaves the
			// text empty.
			String roleName = "";
			try {
				if (UserConfigManager.getInstance().getRole(roleId) != null) {
					roleName = UserConfigManager.getInstance().getRole(roleId).getName();
					if (roleName == null) {
						roleName = "";
					}
				}
			} catch (IllegalRoleIdException e) {
				e.printStackTrace();
			}
			roleView.setText(roleName);
			roleView.setVisibility(View.VISIBLE);
			roleSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Refreshes the history for the contact. With a known name, it queues a sync for that name and
	 * posts the reload 300 ms later. With no name, it reloads at once.
	 */
	private void updateContactName() {
		HistoryActions.refreshForContact(getActivity());

		if (!TextUtils.isEmpty(contactName)) {
			if (!TextUtils.isEmpty(contactName)) {
				ContactsManager.getInstance().queueSync(contactName);
			} else {
				ContactsManager.getInstance().requestSync(true);
			}
			EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
				@Override
				public void run() {
					reloadContact();
				}
			}, 300);
		} else {
			reloadContact();
		}
	}

	/**
	 * Called by pull-to-refresh. It calls play on the log adapter, if one exists, and then
	 * refreshes the contact data.
	 */
	private void refreshAll() {
		if (logAdapter != null) {
			logAdapter.play();
		}
		updateContactName();
	}

	/**
	 * Sends the new status for the "contact.id" argument on an IO thread. On completion,
	 * reloadContact fetches the new state and hides the progress. On error, only the progress is
	 * hidden, so the old status stays on screen.
	 */
	private void updateContactStatus(final ContactDTO.ContactStatus contactStatus) {
		ContactsManager2.getInstance(getActivity()).updateContactStatus(getArguments()
										.getString("contact.id"), contactStatus)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<JSONObject>() {
							@Override
							public void onError(Throwable e) {
								e.printStackTrace();
								hideProgress();
							}

							@Override
							public void onComplete() {
								reloadContact();
							}

							@Override
							public void onSubscribe(Disposable disposable) {
							}

							@Override
							public void onNext(JSONObject jsonObject) {
							}
						});
	}

	/**
	 * A disabled row is drawn at alpha 0.7 and an enabled one at full alpha.
	 */
	private void setTransferEnabled(boolean enabled) {
		if (transferLayout == null) {
			return;
		}
		transferLayout.setEnabled(enabled);
		if (enabled) {
			transferLayout.setAlpha(1f);
		} else {
			transferLayout.setAlpha(0.7f);
		}
	}

	/**
	 * Builds the permission requester once, when an activity is present, and asks for the
	 * permission on every bundle callback.
	 */
	@Override
	public void onBundleReady(Bundle state) {
		if (getActivity() != null && callLogLauncher == null) {
			callLogLauncher = new BluetoothPermissionRequester(getActivity().getActivityResultRegistry(),
							(AppCompatActivity) getActivity(), "call_log_items", 1);
		}
		if (callLogLauncher != null) {
			callLogLauncher.requestPermissionIfNeeded();
		}
	}

	/**
	 * Maps the dialog result to an expiry. "never" gives "never" only when an activity id is
	 * known, "set_end_time" gives the new expiry only when flagged as changed, and "until_next"
	 * gives "nextworkingday" when an activity id is known. Otherwise the expiry stays "". For
	 * example, "set_end_time" without expiry_time_changed sends "".
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The result is accepted only for the request code given to SetPresenceEndTimeFragment in
		// setTargetFragment, and only when the result code is 1.
		if (requestCode == this.requestCode && resultCode == 1) {
			Bundle options = intent.getExtras();

			if (options != null) {
				String selectedOption = options.getString("selected_option", null);

				if (!TextUtils.isEmpty(selectedOption)) {
					String expires = "";
					String activityId = null;

					// The dialog's activity id wins. Without one, the spinner's current selection
					// is used, and if that is missing the id stays null.
					if (options.containsKey("activity_id")) {
						activityId = options.getString("activity_id");
					} else if (getSelectedActivity() != null) {
						activityId = getSelectedActivity().getId();
					}

					// Null availability means the dialog did not return one, and it is passed on
					// as null.
					Boolean available = null;

					if (options.containsKey("availability")) {
						available = options.getBoolean("availability");
					}

					if (selectedOption.equals("never")) {
						if (activityId != null)
							expires = "never";

					} else if (selectedOption.equals("set_end_time")) {
						boolean expiryUpdated = options.getBoolean("expiry_time_changed", false);

						if (expiryUpdated) {
							expires = options.getString("expiry_time", null);

						}
					} else if (selectedOption.equals("until_next")) {
						if (activityId != null) {
							expires = "nextworkingday";
						}
					}
					updatePresence(contactInfo.contactDTO.getId(), activityId, available, expires);

				}

			}
		}
	}

	/**
	 * Needed so the fragment receives the options-menu callbacks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_details_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);

		// Kept so setMenuEnabled can reach the action bar item later.
		optionsMenu = menu;
	}

	/**
	 * Inflates the layout and hooks the view model and pull-to-refresh. It then binds whatever
	 * data the arguments already carry, before any network reload.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.contact_details_fragment_v2, container, false);
		contactViewModel = new ViewModelProvider(this).get(ContactEventsViewModel.class);
		contactViewModel.setArguments(getArguments());
		swipeRefreshLayout = layout.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

		avatarView = layout.findViewById(R.id.detail_header_photo);

		// The header binds first because bindVcard reads the DTO's preferred number, so a vCard
		// argument relies on the contactDTO argument being present.
		if (getArguments().containsKey("contactDTO")) {
			contactInfo.contactDTO = getArguments().getParcelable("contactDTO");
			bindContactHeader(layout);
			bindDetails(layout);
		}

		if (getArguments().containsKey("vcardDTO")) {
			contactInfo.vcardDTO = getArguments().getParcelable("vcardDTO");
			bindVcard(layout);
			bindTransfer(layout);
		}

		// The avatar may arrive as encoded bytes, which are decoded here, so it shows without a
		// network fetch.
		if (getArguments().containsKey("profilePicture")) {
			byte[] byteArray = getArguments().getByteArray("profilePicture");
			contactInfo.bitmap = BitmapUtils.decode(byteArray);
			bindAvatar(avatarView);
		}

		if (getArguments().containsKey("displayName")) {
			displayName = getArguments().getString("displayName");
		}
		// Observed with the view's lifecycle owner, so delivery stops when the view is destroyed.
		// Each cursor rebuilds the log rows.
		contactViewModel.getEvents().observe(getViewLifecycleOwner(), cursor -> onLogCursorChanged(cursor));
		return layout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Add does nothing when the contact is already FAVORITE. With the contact-status feature
		// on, it sets FAVORITE on the server. Otherwise ids containing "internal" are pinged and
		// others are added, each followed by a reload. The progress indicator is shown in both
		// cases.
		if (item.getItemId() == R.id.menu_add_contact) {

			if (!TextUtils.equals(contactStatus, ContactsManager.ContactStatus.FAVORITE.name())) {
				if (AppSettings.getInstance().getBoolean(
								AppSettings.SettingKey.FeatureContactStatus, false)) {
					updateContactStatus(ContactDTO.ContactStatus.FAVORITE);
				} else {
					if (getArguments().getString("contact.id").contains("internal")) {
						ContactsManager.postContactPing(
										getArguments().getString("contact.id"));
						reloadContact();
					} else {
						ContactsManager.getInstance().addContact(
										getArguments().getString("contact.id"));

						reloadContact();
					}
				}
				showProgress();
			}

			return true;

		} else if (item.getItemId() == R.id.menu_remove_contact) {

			removeFromContacts();
			return true;
		} else if (item.getItemId() == R.id.delete) {
			showDeleteDialog();
		} else if (item.getItemId() == R.id.menu_block_contact) {
			showBlockDialog();
			return true;
		} else if (item.getItemId() == R.id.menu_vip_contact) {
			// VIP is sent only when the contact is not already VIP.
			if (!TextUtils.equals(contactStatus, ContactsManager.ContactStatus.VIP.name())) {
				updateContactStatus(ContactDTO.ContactStatus.VIP);
				showProgress();
			}
			return true;
		} else if (item.getItemId() == R.id.share) {
			// Sharing uses the argument id, not the DTO, so it also works before any DTO is
			// loaded.
			String contactId = getArguments().getString("contact.id");
			ContactSharer.getInstance(getActivity()).shareContact(contactId);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Undoes the onResume registrations. It releases the log adapter and nulls it so bindLogs
	 * builds a new one. It resets audio routing only when there is no active call, so a running
	 * call keeps its route.
	 */
	@Override
	public void onPause() {

		if (getActivity() != null) {
			((MainFragmentActivity) getActivity()).setProgressVisible(false);
		}

		EvrizoApplication.getInstance().removeListener(this);

		CallTransferManager.unregisterStatusListener(this);
		CallTransferManager.unregisterTransferListener(callStateListener);

		if (logAdapter != null) {
			logAdapter.release();
			logAdapter = null;
		}

		if (!CallManager2.getInstance().hasActiveCalls(getActivity())) {
			EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().resetAudioRoute();
			EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().stopRtcAudioManager();
		}

		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Delete is offered only for ids containing "internal" that are also local.
		if (getArguments().getString("contact.id").contains("internal") && isLocal) {
			menu.findItem(R.id.delete).setVisible(true);
		} else {
			menu.findItem(R.id.delete).setVisible(false);
		}

		// Icon by status for local contacts: no status gives a filled star when internal and a
		// hollow star otherwise. BLOCKED, VIP, CONTACT and FAVORITE each get their own icon.
		// Non-local contacts hide the item.
		if (isLocal) {
			if (TextUtils.isEmpty(contactStatus)) {
				if (isInternal) {
					menu.findItem(R.id.actionbar_menu).setIcon(R.drawable.ic_navbar_star);
				} else {
					menu.findItem(R.id.actionbar_menu)
									.setIcon(R.drawable.ic_navbar_star_hollow);
				}
			} else if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.BLOCKED.name())) {
				menu.findItem(R.id.actionbar_menu).setIcon(R.drawable.ic_navbar_block);
			} else if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.VIP.name())) {
				menu.findItem(R.id.actionbar_menu).setIcon(R.drawable.ic_navbar_heart);
			} else if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.CONTACT.name())) {
				menu.findItem(R.id.actionbar_menu)
								.setIcon(R.drawable.ic_navbar_star_hollow);
			} else if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.FAVORITE.name())) {
				menu.findItem(R.id.actionbar_menu)
								.setIcon(R.drawable.ic_navbar_star);
			}
		} else {
			menu.findItem(R.id.actionbar_menu).setVisible(false);
		}

		// Offline, add and remove are disabled and their icons dimmed to alpha 128 of 255. Online
		// restores 255.
		if (!DateFormatter.isNetworkAvailable(getActivity())) {
			menu.findItem(R.id.menu_add_contact).setEnabled(false);
			menu.findItem(R.id.menu_remove_contact).setEnabled(false);
			menu.findItem(R.id.menu_add_contact).getIcon().setAlpha(128);
			menu.findItem(R.id.menu_remove_contact).getIcon().setAlpha(128);
		} else {
			menu.findItem(R.id.menu_add_contact).setEnabled(true);
			menu.findItem(R.id.menu_remove_contact).setEnabled(true);
			menu.findItem(R.id.menu_add_contact).getIcon().setAlpha(255);
			menu.findItem(R.id.menu_remove_contact).getIcon().setAlpha(255);
		}

		// Block and VIP items are shown only when the contact-status feature setting is on, and it
		// defaults to off.
		if (!AppSettings.getInstance().getBoolean(
						AppSettings.SettingKey.FeatureContactStatus,
						false)) {
			menu.findItem(R.id.menu_block_contact).setVisible(false);
			menu.findItem(R.id.menu_vip_contact).setVisible(false);
		} else {
			menu.findItem(R.id.menu_block_contact).setVisible(true);
			menu.findItem(R.id.menu_vip_contact).setVisible(true);
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh indicator stops after a fixed 2000 ms, whether or not the reload has finished.
	 */
	@Override
	public void onRefresh() {
		refreshAll();
		EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 2000);
	}

	@Override
	public void onResume() {
		// The theme style is applied before super.onResume.
		getContext().getTheme().applyStyle(R.style.MyActionbarTheme, true);
		super.onResume();

		// The title uses the DTO's full name only when a DTO is already bound.
		if (contactInfo.contactDTO != null)
			((MainFragmentActivity) getActivity()).setActionBarTitle(
							contactInfo.contactDTO.getFullName());

		((LinearLayout) getActivity().findViewById(R.id.logs)).removeAllViews();

		// These registrations pair with the removals in onPause.
		EvrizoApplication.getInstance().addListener(this);
		CallTransferManager.registerStatusListener(this);
		CallTransferManager.addTransferListener(callStateListener);

	}

	@Override
	public void onStop() {
		// Prevents the activity progress indicator and the disabled menu from outliving the
		// screen.
		hideProgress();
		super.onStop();
	}

	@Override
	public void onBundleChanged(Bundle bundle) {
		if (getActivity() != null && callLogLauncher == null) {
			callLogLauncher = new BluetoothPermissionRequester(
							getActivity().getActivityResultRegistry(),
							(AppCompatActivity) getActivity(),
							"call_log_items",
							1);
		}

		if (callLogLauncher != null) {
			callLogLauncher.requestPermissionIfNeeded();
		}
	}

	private void onLogCursorChanged(Cursor cursor) {
		bindLogs(cursor);
	}

	/**
	 * Also stores the new fragment in the static instance field.
	 */
	public static ContactDetailsFragment newInstance() {
		instance = new ContactDetailsFragment();
		return instance;
	}

	/**
	 * On OK, deletes the raw contact row, blanks contactId and displayName on history rows that
	 * point to it, and notifies both URIs so observers reload. It then deletes the private contact
	 * and pops this screen. Cancel only closes the dialog.
	 */
	private void showDeleteDialog() {
		String message = getString(R.string.delete_contact_confirmation_message);
		new AlertDialog.Builder(getActivity())
						.setMessage(message)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getActivity().getContentResolver().delete(ContactsProvider.RAW_CONTACTS_URI,
												"id = ?",
												new String[]{
																getArguments().getString(
																				"contact.id")});
								getActivity().getContentResolver().notifyChange(
												ContactsProvider.RAW_CONTACTS_URI,
												null);

								ContentValues cv = new ContentValues();
								cv.put("contactId", "");
								cv.put("displayName", "");
								getActivity().getContentResolver().update(ContactsProvider.HISTORY_URI,
												cv,
												"contactId = ?",
												new String[]{
																getArguments().getString(
																				"contact.id")});
								getActivity().getContentResolver().notifyChange(
												ContactsProvider.HISTORY_URI,
												null);
								ContactsManager.deletePrivateContact(
												getArguments().getString(
																"contact.id"));
								getFragmentManager().popBackStack();
								dialog.dismiss();

							}
						})
						.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								hideProgress();
							}
						})
						.setTitle(R.string.delete_contact)
						.create()
						.show();

	}

	private void showBlockDialog() {
		// The message depends on the status: FAVORITE or VIP warns that the contact is also
		// unfavorited, and CONTACT uses the plain text. Any other status, including empty or
		// BLOCKED, leaves the message empty and no dialog is shown.
		final String title = getString(R.string.block_contact, contactName);
		String message = "";
		if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.FAVORITE.name())
						|| TextUtils.equals(contactStatus,
						ContactsManager.ContactStatus.VIP.name())) {
			message = getString(R.string.block_and_unfavorite_contact_confirmation_message);
		} else if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.CONTACT.name())) {
			message = getString(R.string.block_contact_confirmation_message);
		}

		if (!TextUtils.isEmpty(message)) {
			new AlertDialog.Builder(getActivity())
							.setMessage(message)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showProgress();
									updateContactStatus(ContactDTO.ContactStatus.BLOCKED);
									dialog.dismiss();
								}
							})
							.setNegativeButton(R.string.button_cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													hideProgress();
												}
											})
							.setTitle(title)
							.create()
							.show();
		}
	}

	/**
	 * FAVORITE and VIP ask for confirmation first, while BLOCKED is unblocked at once. Any other
	 * status does nothing. With the feature setting on, the status goes back to CONTACT. Otherwise
	 * the remote contact is removed, with a flag saying whether the id contains "internal".
	 */
	private void removeFromContacts() {

		if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.FAVORITE.name())
						|| TextUtils.equals(contactStatus,
						ContactsManager.ContactStatus.VIP.name())) {
			String message = getString(R.string.un_favorite_contact_confirmation_message);
			String title = getString(R.string.remove_from_favorites);
			// The VIP title replaces the favorites title, but the message stays the same.
			if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.VIP.name())) {
				title = getString(R.string.remove_from_vip);
			}
			new AlertDialog.Builder(getActivity())
							.setMessage(message)
							.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showProgress();
									if (AppSettings.getInstance().getBoolean(
													AppSettings.SettingKey.FeatureContactStatus,
													false)) {
										updateContactStatus(ContactDTO.ContactStatus.CONTACT);
									} else {
										ContactsManager.getInstance().removeRemoteContact(getArguments().getString("contact.id"), getArguments().getString("contact.id").contains("internal"));

										reloadContact();
									}
									dialog.dismiss();
								}
							})
							.setNegativeButton(R.string.button_cancel,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													hideProgress();
												}
											})
							.setTitle(title)
							.create()
							.show();
		} else if (TextUtils.equals(contactStatus, ContactsManager.ContactStatus.BLOCKED.name())) {
			if (AppSettings.getInstance().getBoolean(
							AppSettings.SettingKey.FeatureContactStatus,
							false)) {
				updateContactStatus(ContactDTO.ContactStatus.CONTACT);
			} else {
				ContactsManager.getInstance().removeRemoteContact(getArguments().getString("contact.id"), getArguments().getString("contact.id").contains("internal"));

				reloadContact();
			}
		}
	}

	private void bindFutureEvents(final View view) {
		if (futureAccess == null) {
			futureAccess = ContactsManager.PresenceAccesRight.NONE;
		}
		LinearLayout futureEventsLayout = view.findViewById(R.id.future_events_layout);
		final String contactId = getArguments().getString("contact.id");

		if ((contactId != null && contactId.trim().endsWith("@fnr"))
						|| futureAccess == ContactsManager.PresenceAccesRight.NONE) {
			view.findViewById(R.id.future).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.future).setVisibility(View.VISIBLE);
			view.findViewById(R.id.futuretitle).setVisibility(View.VISIBLE);
			view.findViewById(R.id.futuretitle).setTag(R.id.TAG_STICKY, "sticky");
			((TextView) view.findViewById(R.id.future_title)).setText(
							getString(R.string.schedule_presence_title)
											+ " - " + getString(R.string.today));

			if (futureEventsAdapter == null) {
				futureEventsAdapter = new PresenceScheduleView(contactId);
			}

			futureEventsAdapter.clearEvents();
			futureEventsAdapter.attachToLayout(view.getContext(), futureEventsLayout);
			// "More" opens the full presence details and passes all four access rights.
			view.findViewById(R.id.future_more).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MainFragmentActivity) getActivity()).showPresenceDetails(contactId,
									futureAccess, activityAccess,
									roleAccess, noteAccess);
				}
			});
		}
	}

	/**
	 * Looks up the log views through the activity. The adapter is created only when missing, so a
	 * new cursor after onPause builds a fresh one.
	 */
	private void bindLogs(Cursor cursor) {
		getActivity().findViewById(R.id.logtitle).setTag(R.id.TAG_STICKY, "sticky");
		if (logAdapter == null) {
			LinearLayout logs = getActivity().findViewById(R.id.logs);
			logAdapter = new CommunicationHistoryAdapter(logs, getActivity(), this);
		}
		logAdapter.populateItems(cursor);
	}

	private void bindDetails(View view) {
	}

	/**
	 * Needs activityProgressBar, which bindPresence sets only in the WRITE branch that also
	 * provides the controls calling this. Success and failure both post a reload, and a failure
	 * also shows a toast.
	 */
	private void updatePresence(String userId, final String activityId, Boolean availability, String expiry) {
		activityProgressBar.setVisibility(View.VISIBLE);
		PresenceManager.getInstance().setActivity(userId, activityId, availability, expiry,
						new PresenceCallback() {

							@Override
							public void onSuccess() {
								EvrizoApplication.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										reloadContact();
									}
								});
								activityProgressBar.setVisibility(View.GONE);
							}

							@Override
							public void onFailure() {
								EvrizoApplication.runOnMainThread(new Runnable() {
									@Override
									public void run() {
										reloadContact();
									}
								});
								activityProgressBar.setVisibility(View.GONE);
								EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_update_presence, Toast.LENGTH_SHORT);

							}
						});
	}

	/**
	 * Tags the view with the contact id. It fades in only when no drawable was shown before, and a
	 * null bitmap shows the default avatar.
	 */
	private void bindAvatar(ImageView view) {
		if (view != null) {
			view.setTag(contactInfo.contactDTO.getId());

			if (view.getDrawable() == null) {
				// start animation if there was no previous photo at init
				view.setAnimation(AnimationUtils.loadAnimation(EvrizoApplication.getInstance(),
								R.anim.fadein));
			}

			if (contactInfo.bitmap != null) {
				view.setImageBitmap(contactInfo.bitmap);
			} else
				view.setImageDrawable(view.getContext().getDrawable(R.drawable.ic_avatar));
		}
	}

	/**
	 * The transfer row is shown only when transfer is available and the contact has a preferred
	 * number. It starts disabled if a transfer is already in progress. When hidden, the
	 * in-progress state is cleared with false.
	 */
	private void bindTransfer(View view) {
		String transferTarget = contactInfo.contactDTO != null
						? contactInfo.contactDTO.getPreferredNumber()
						: null;

		transferLayout = view.findViewById(R.id.transferLayout);

		if (CallTransferManager.isTransferAvailable() && !TextUtils.isEmpty(transferTarget)) {
			transferLayout.setVisibility(View.VISIBLE);
			transferLayout.setClickable(true);
			transferLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Same press feedback as the custom activity button, at alpha 0.7. Returning
					// false keeps the click listener working.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							transferLayout.setAlpha(0.7f);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							transferLayout.setAlpha(1.0f);
							break;
					}

					return false;
				}
			});
			transferLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startTransfer(contactInfo.contactDTO.getPreferredNumber());
				}
			});

			if (CallTransferManager.isTransferInProgress()) {
				setTransferEnabled(false);
			} else {
				setTransferEnabled(true);
			}
		} else {
			CallTransferManager.clearTransferInProgress(false);
			transferLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * During a current call it opens the blind-transfer dialog. Otherwise it starts a transfer
	 * whose success shows a toast only for a blind transfer over HTTP, and whose failure shows an
	 * error alert with the returned message.
	 */
	private void startTransfer(String transferTarget) {
		if (CallManager.getInstance().getCurrentCall() != null) {
			CallTransferManager.showVoipBlindTransferDialog(getContext(), transferTarget, contactName);
		} else {
			CallTransferManager.startTransfer((AppCompatActivity) getActivity(), transferTarget, contactName,
							new CallTransferManager.TransferResultListener() {
								@Override
								public void onTransferSuccess(CallTransferManager.TransferMethod transferMethod,
															AppSettings.TransferType type, String target) {
									if (type == AppSettings.TransferType.BLIND_TRANSFER
													&& transferMethod == CallTransferManager.TransferMethod.HTTP) {
										EvrizoAlertsManager.getInstance().showToastResource(R.string.transfer_done, Toast.LENGTH_SHORT);
									}
								}

								@Override
								public void onTransferFailure(CallTransferManager.TransferMethod transferMethod, int errorCode, String message) {
									EvrizoAlertsManager.getInstance().showErrorAlert("transferfailed", message, true);
								}
							});
		}
	}

	private void bindVcard(View view) {
		final LinearLayout vcard = view.findViewById(R.id.vcard);

		// Phone and field rows are added anew on each bind, so old ones are removed by tag first.
		// Preferred-number, email, address and chat rows are reused by tag instead.
		while (vcard.findViewWithTag("DATA_TYPE_PHONENUMBER") != null)
			vcard.removeView(vcard.findViewWithTag("DATA_TYPE_PHONENUMBER"));
		while (vcard.findViewWithTag("DATA_TYPE_FIELD") != null)
			vcard.removeView(vcard.findViewWithTag("DATA_TYPE_FIELD"));

		final String preferredNumber = contactInfo.contactDTO.getPreferredNumber();
		if (!TextUtils.isEmpty(preferredNumber)) {
			View row = vcard.findViewWithTag("DATA_TYPE_PREFERRED_NUMBER");

			if (row == null) {
				row = LayoutInflater.from(view.getContext()).inflate(R.layout.detail_row, null);
				row.setTag("DATA_TYPE_PREFERRED_NUMBER");
				vcard.addView(row);
			}

			(row.findViewById(R.id.divider1)).setVisibility(View.INVISIBLE);
			((TextView) row.findViewById(R.id.text1)).setText(
							getResources().getString(R.string.detail_call_title));

			((ImageView) row.findViewById(R.id.second_action_button)).setImageResource(
							R.drawable.ic_content_call);
			row.findViewById(R.id.second_action_button).setClickable(true);
			if (contactInfo.contactDTO.isIncall()) {
				((TextView) row.findViewById(R.id.text2)).setText(
								getResources().getString(R.string.detail_start_call_incall));
			} else {
				row.findViewById(R.id.text2).setVisibility(View.GONE);
			}

			row.findViewById(R.id.second_action_button).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (preferredNumber != null) {
										CallManager2.getInstance().placeCall(
														preferredNumber,
														getActivity(),
														contactInfo.contactDTO.getId(),
														contactInfo.contactDTO);
									}
								}
							});

			// When transfer is available, the preferred-number row gets a transfer action but is
			// then hidden. It is visible only without transfer.
			if (CallTransferManager.isTransferAvailable()) {
				row.findViewById(R.id.action_icon_three).setVisibility(View.VISIBLE);
				row.findViewById(R.id.action_icon_three).setClickable(true);
				row.findViewById(R.id.action_icon_three).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										startTransfer(preferredNumber);
									}
								});
				row.findViewById(R.id.action_icon_three_divider).setVisibility(View.VISIBLE);
				row.setVisibility(View.GONE);
			} else {
				row.findViewById(R.id.action_icon_three).setVisibility(View.GONE);
				row.findViewById(R.id.action_icon_three_divider).setVisibility(View.GONE);
				row.setVisibility(View.VISIBLE);
			}
		}

		// Email needs a vCard with an email. A tap opens a mailto intent only if some app can
		// handle it.
		if (contactInfo.vcardDTO != null && contactInfo.vcardDTO.getDescription().getEmail() != null) {
			View row = vcard.findViewWithTag("DATA_TYPE_EMAIL");

			if (row == null) {
				row = LayoutInflater.from(view.getContext()).inflate(R.layout.detail_row, null);
				row.setTag("DATA_TYPE_EMAIL");
				vcard.addView(row);
			}
			(row.findViewById(R.id.divider1)).setVisibility(View.INVISIBLE);
			((TextView) row.findViewById(R.id.text1)).setText(R.string.detail_email_title);
			((TextView) row.findViewById(R.id.text2)).setText(contactInfo.vcardDTO.getDescription().getEmail().getValue());
			((TextView) row.findViewById(R.id.text2)).setTextIsSelectable(true);
			((ImageView) row.findViewById(R.id.second_action_button)).setImageResource(
							R.drawable.ic_content_email);
			row.findViewById(R.id.second_action_button).setClickable(false);
			final String email = contactInfo.vcardDTO.getDescription().getEmail().getValue();
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
									Intent.ACTION_SENDTO, Uri.fromParts(
									"mailto", email, null));
					if (intent.resolveActivity(
									EvrizoApplication.getInstance().getPackageManager()) != null) {
						startActivity(intent);
					}
				}
			});
		}

		// The address, organisation, phone and field steps below read vcardDTO without a null
		// check, so a vCard must be bound before this point.
		if (contactInfo.vcardDTO.getDescription().getAdr() != null) {
			View row = vcard.findViewWithTag("DATA_TYPE_ADDRESS");

			if (row == null) {
				row = LayoutInflater.from(view.getContext()).inflate(R.layout.detail_row, null);
				row.setTag("DATA_TYPE_ADDRESS");
				vcard.addView(row);
			}
			(row.findViewById(R.id.divider1)).setVisibility(View.INVISIBLE);
			((TextView) row.findViewById(R.id.text1)).setText(R.string.add_local_contact_section_header_address);

			String street = contactInfo.vcardDTO.getDescription().getAdr().getStreet();
			String city = contactInfo.vcardDTO.getDescription().getAdr().getLocality();
			String country = contactInfo.vcardDTO.getDescription().getAdr().getCountry();
			String zip = contactInfo.vcardDTO.getDescription().getAdr().getPcode();

			// Each non-empty part ends with a newline and empty parts are skipped. For example, a
			// street and zip alone give "street\nzip\n".
			street = !TextUtils.isEmpty(street) ? street + "\n" : "";
			city = !TextUtils.isEmpty(city) ? city + "\n" : "";
			country = !TextUtils.isEmpty(country) ? country + "\n" : "";
			zip = !TextUtils.isEmpty(zip) ? zip + "\n" : "";
			String address = street + city + country + zip;

			((TextView) row.findViewById(R.id.text2)).setText(address);
		}

		// Subtitle is the organisation name, then ", " and the unit. For example, name "A" and
		// unit "B" give "A, B", and unit only gives "B".
		String subtitle = "";
		if (contactInfo.vcardDTO.getDescription().getOrg() != null) {
			String title = contactInfo.vcardDTO.getDescription().getOrg().getOrgunit();
			String organization = contactInfo.vcardDTO.getDescription().getOrg().getOrgname();
			if (!TextUtils.isEmpty(organization))
				subtitle += organization;

			if (!TextUtils.isEmpty(title)) {
				if (!TextUtils.isEmpty(organization))
					subtitle += ", ";
				subtitle += title;
			}
		}

		if (contactInfo.vcardDTO.getDescription() != null) {
			if (contactInfo.vcardDTO.getDescription().getTel() != null) {
				// Each number gets a new row with an SMS button, a call icon and, when transfer is
				// available, a transfer button.
				for (final VcardDTO.Description.Tel tel : contactInfo.vcardDTO.getDescription().getTel()) {
					View row = LayoutInflater.from(view.getContext()).inflate(R.layout.detail_row, null);
					row.setTag("DATA_TYPE_PHONENUMBER");
					vcard.addView(row);
					final String contactId = contactInfo.contactDTO.getId();
					final String number = tel.getValue();
					row.findViewById(R.id.divider1).setVisibility(View.VISIBLE);
					row.findViewById(R.id.second_action_button).setVisibility(View.VISIBLE);
					((ImageView) row.findViewById(R.id.second_action_button)).setImageResource(
									R.drawable.ic_content_sms);

					row.findViewById(R.id.second_action_button).setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
															Intent.ACTION_SENDTO, Uri.fromParts(
											"smsto", number, null));
											if (intent.resolveActivity(EvrizoApplication.getInstance().getPackageManager()) != null) {
												startActivity(intent);
											}
										}
									});

					row.findViewById(R.id.second_action_button).setClickable(true);
					((TextView) row.findViewById(R.id.text1)).setText(R.string.detail_call_title);
					((TextView) row.findViewById(R.id.text2)).setText(tel.getValue());
					((TextView) row.findViewById(R.id.text2)).setTextIsSelectable(true);
					ImageView action_icon = row.findViewById(R.id.action_icon);
					action_icon.setVisibility(View.VISIBLE);
					action_icon.setClickable(true);
					action_icon.setImageResource(R.drawable.ic_content_call);
					action_icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							CallManager2.getInstance().placeCall(
											number,
											getActivity(),
											contactId,
											contactInfo.contactDTO);
						}
					});
					if (CallTransferManager.isTransferAvailable()) {
						row.findViewById(R.id.action_icon_three).setVisibility(View.VISIBLE);

						row.findViewById(R.id.action_icon_three).setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startTransfer(number);
											}
										});
						row.findViewById(R.id.action_icon_three).setClickable(true);
						row.findViewById(R.id.action_icon_three_divider).setVisibility(View.VISIBLE);
					} else {
						row.findViewById(R.id.action_icon_three).setVisibility(View.GONE);
						row.findViewById(R.id.action_icon_three_divider).setVisibility(View.GONE);
					}
				}
			}

			// A field row is inflated for every field but added only when its value is non-empty
			// and not the literal string "null".
			for (final VcardDTO.Description.Field field : contactInfo.vcardDTO.getDescription().getField()) {
				View row = LayoutInflater.from(view.getContext()).inflate(R.layout.detail_row, null);
				row.setTag("DATA_TYPE_FIELD");
				if (!TextUtils.isEmpty(field.getValue()) && !"null".equals(field.getValue()))
					vcard.addView(row);

				(row.findViewById(R.id.divider1)).setVisibility(View.INVISIBLE);
				// With directory fields on, the label comes from the directory field's label, then
				// its id, then the raw field id when there is no such field. Otherwise a generic
				// title is used.
				if (!AppSettings.getInstance().getBoolean(
								AppSettings.SettingKey.FeatureDirectoryFields, false)) {
					((TextView) row.findViewById(R.id.text1)).setText(getString(R.string.detail_field_title));
				} else {
					String id = field.getId();

					DirectoryField df = UserConfigManager.getInstance().getDirectoryField(id);

					if (df != null) {
						if (TextUtils.isEmpty(df.getLabel())) {
							((TextView) row.findViewById(R.id.text1)).setText(df.getId());
						} else {
							((TextView) row.findViewById(R.id.text1)).setText(df.getLabel());
						}
					} else {
						((TextView) row.findViewById(R.id.text1)).setText(id);
					}
				}

				if (!TextUtils.isEmpty(field.getValue()) && !"null".equals(field.getValue())) {
					((TextView) row.findViewById(R.id.text2)).setText(field.getValue());
					((TextView) row.findViewById(R.id.text2)).setTextIsSelectable(true);
				}
			}
		}

		((TextView) view.findViewById(R.id.header).findViewById(R.id.detail_header_info)).setText(""
						+ subtitle);
	}

	/**
	 * Derives the flags, access rights and status from the DTO, binds presence, updates the name
	 * and chat row, and finally decides whether the presence section shows. invalidateOptionsMenu
	 * makes onPrepareOptionsMenu pick up the new status.
	 */
	private void bindContactHeader(View view) {
		View header = view.findViewById(R.id.header);
		View presenceLayout = view.findViewById(R.id.presence);

		isInternal = contactInfo.contactDTO.isInlist();
		String type = contactInfo.contactDTO.getType();
		// isLocal is false only for the types "INHERITED" and "local", and true for every other
		// type, null included.
		if (!TextUtils.equals(type, "INHERITED") && !"local".equals(type)) {
			isLocal = true;
		} else {
			isLocal = false;
		}

		// Without a presence object the access fields are left untouched, so they keep values from
		// an earlier bind, or null at first.
		if (contactInfo.contactDTO.getPresence() != null) {
			String future = contactInfo.contactDTO.getPresence().getFuturePresenceAccess();
			if (future != null) {
				futureAccess = ContactsManager.PresenceAccesRight.getEnum(future);
			} else {
				futureAccess = ContactsManager.PresenceAccesRight.NONE;
			}

			String activity = contactInfo.contactDTO.getPresence().getActivityAccess();
			if (activity != null) {
				activityAccess = ContactsManager.PresenceAccesRight.getEnum(activity);
			} else {
				activityAccess = ContactsManager.PresenceAccesRight.NONE;
			}

			String note = contactInfo.contactDTO.getPresence().getNoteAccess();
			if (note != null) {
				noteAccess = ContactsManager.PresenceAccesRight.getEnum(note);
			} else {
				noteAccess = ContactsManager.PresenceAccesRight.NONE;
			}

			String role = contactInfo.contactDTO.getPresence().getRoleAccess();
			if (role != null) {
				roleAccess = ContactsManager.PresenceAccesRight.getEnum(role);
			} else {
				roleAccess = ContactsManager.PresenceAccesRight.NONE;
			}

		}

		isChatEnabled = ContactUtils.isLinkedOrgContact(contactInfo.contactDTO);

		if (contactInfo.contactDTO.getPresence() != null)
			bindPresence(presenceLayout);

		contactStatus = contactInfo.contactDTO.getContactStatus();
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();

		// Falls back to the argument display name, then to "", so the header never shows null.
		contactName = contactInfo.contactDTO.getFullName();
		if (TextUtils.isEmpty(contactName))
			contactName = !TextUtils.isEmpty(displayName) ? displayName : "";

		((TextView) header.findViewById(R.id.detail_header_name)).setText(contactName);

		if (ContactUtils.isLinkedOrgContact(contactInfo.contactDTO)) {
			if (MenuSettingsLoader.getInstance().isMenuItemVisible("menu_chats",
							EvrizoApplication.getInstance())) {
				boolean activityState = contactInfo.contactDTO.getPresence() != null
								&& contactInfo.contactDTO.getPresence().isIdle();
				if (activityState) {
					getResources().getDrawable(R.drawable.ic_content_chat_idle);
				} else {
					getResources().getDrawable(R.drawable.ic_content_chat_normal);
				}
			}
		}

		// Chat row for linked organisation contacts. A tap starts an in-app chat when chat is
		// enabled, collaboration is on and the helper is linked. Otherwise it asks the activity,
		// as a ChatListListener, to open session details with the id and display name.
		if (ContactUtils.isLinkedOrgContact(contactInfo.contactDTO)) {
			LinearLayout vcard = view.findViewById(R.id.vcard);
			View row = vcard.findViewWithTag("DATA_TYPE_CHAT");

			if (row == null) {
				row = LayoutInflater.from(view.getContext()).inflate(R.layout.detail_row, null);
				row.setTag("DATA_TYPE_CHAT");
				vcard.addView(row);
			}

			(row.findViewById(R.id.divider1)).setVisibility(View.INVISIBLE);
			((TextView) row.findViewById(R.id.text1)).setText(
							getResources().getString(R.string.detail_start_chat_title));
			(row.findViewById(R.id.text2)).setVisibility(View.GONE);
			((ImageView) row.findViewById(R.id.second_action_button)).setImageResource(
							R.drawable.ic_content_chat_normal);
			row.findViewById(R.id.second_action_button).setClickable(false);

			final String contactId = contactInfo.contactDTO.getId();

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle arguments = new Bundle();
					arguments.putString("id", contactId);
					arguments.putString("displayname", contactName);

					boolean registered = BelrazoHelper.getInstance(
									EvrizoApplication.getInstance()).isLinked();
					if (getActivity() != null) {
						if (isChatEnabled && AppSettings.getInstance().getBoolean(
										AppSettings.SettingKey.FeatureCollaboration, false)
										&& registered) {
							BelrazoHelper.getInstance(
											EvrizoApplication.getInstance()).startChatWithUser(contactId,
											((MainFragmentActivity) getActivity()), contactInfo.contactDTO);
						} else {
							((ChatListFragment.ChatListListener) getActivity()).openSessionDetails(
											arguments);
						}
					}
				}
			});
			getResources().getDrawable(R.drawable.ic_content_chat_normal);
		}

		contactInfo.contactDTO.supportsSms();

		// The presence section is hidden for ids containing "internal", for PERSONAL contacts,
		// when all three access rights are NONE, or when there is no presence at all.
		if ((getArguments() != null && getArguments().getString(
						"contact.id").contains("internal"))
						|| "PERSONAL".equals(contactInfo.contactDTO.getType())
						|| (noteAccess == ContactsManager.PresenceAccesRight.NONE
						&& roleAccess == ContactsManager.PresenceAccesRight.NONE
						&& activityAccess == ContactsManager.PresenceAccesRight.NONE)
						|| contactInfo.contactDTO.getPresence() == null) {
			presenceLayout.setVisibility(View.GONE);
		} else {
			presenceLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStateChanged(boolean isOnline) {
		reloadContact();
	}

	/**
	 * The load runs on an IO thread and results arrive on the main thread. Data is always stored
	 * in contactInfo, but views are rebound only while the fragment is visible and has a view.
	 * Progress is hidden on completion or error only when visible.
	 */
	private void reloadContact() {
		final String id = getArguments().getString("contact.id");
		ContactInfoLoader.loadContactWithVcard(getActivity(), id, true)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<ContactWithVCard>() {
							@Override
							public void onError(Throwable e) {
								if (isVisible()) {
									hideProgress();
								}
								Logger2.log("error", e.toString());
							}

							@Override
							public void onComplete() {
								if (isVisible()) {
									hideProgress();
								}
								Logger2.log("complete", "f");
							}

							@Override
							public void onSubscribe(Disposable disposable) {
							}

							@Override
							public void onNext(ContactWithVCard contactWithVCard) {
								// The avatar is fetched when no bitmap is cached yet, or when the
								// new DTO's image differs from the old one. With no cached bitmap
								// it is fetched even if the image is unchanged.
								boolean loadAvatar = false;
								if (contactInfo.bitmap == null) {
									loadAvatar = true;
								} else if (contactInfo.contactDTO != null && contactWithVCard.contactDTO != null) {
									loadAvatar = contactWithVCard.contactDTO.getImage()
													!= contactInfo.contactDTO.getImage();
								}
								contactInfo.contactDTO = contactWithVCard.contactDTO;
								contactInfo.vcardDTO = contactWithVCard.vcardDTO;
								if (isVisible()) {
									if (getView() != null) {
										bindContactHeader(getView());
										bindVcard(getView());
										bindDetails(getView());
										bindFutureEvents(getView());
										bindTransfer(getView());
									}
									loadContactFromArguments();
									if (loadAvatar && contactInfo.contactDTO != null) {
										loadAvatar(contactInfo.contactDTO.getImage(), id);
									}
								}

							}
						});
	}

	@Override
	public void onConnected() {
		reloadContact();
	}

	@Override
	public void onDisconnected() {
		reloadContact();
	}

	/**
	 * Pairs with showProgress: the indicator and the action bar item change together, so status
	 * actions cannot be triggered twice during an update.
	 */
	private void hideProgress() {
		if (getActivity() != null)
			((MainFragmentActivity) getActivity()).setProgressVisible(false);
		setMenuEnabled(true);
	}

	private void showProgress() {
		if (getActivity() != null)
			((MainFragmentActivity) getActivity()).setProgressVisible(true);
		setMenuEnabled(false);
	}

	/**
	 * The clear button shows only while there is text. The current note is prefilled with the
	 * cursor at the end. OK sends the note only when it differs, or when there was no note, which
	 * sends even empty text. Both outcomes reload, and a failure also shows a toast.
	 */
	private void showNoteEditor(String note) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
		builder.setTitle(R.string.presence_note_tile);
		View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.edittext_with_clear_button, null);
		final ImageView clearButton = view.findViewById(R.id.clearButtonImageView);
		final EditText input = view.findViewById(R.id.NoteEditText);
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
															int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
																		int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					clearButton.setVisibility(View.INVISIBLE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				input.setText("");
			}
		});
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		if (note != null) {
			input.setText(note);
			input.setSelection(note.length());
		}
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String newNote = input.getText().toString();
								if (presenceNote == null || !presenceNote.equals(newNote)) {
									String contactId = getArguments().getString(
													"contact.id");
									PresenceManager.getInstance().setNote(contactId, newNote,
													new PresenceCallback() {
														@Override
														public void onSuccess() {
															reloadContact();
														}

														@Override
														public void onFailure() {
															reloadContact();
															EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_update_presence, Toast.LENGTH_SHORT);
														}
													});
								}
							}
						});
		builder.setNegativeButton(getString(R.string.button_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
		builder.show();
	}

	/**
	 * Items live both in the ArrayAdapter and in its own list, and getItem reads the list. The
	 * collapsed view can show a per-contact override for one activity id, while drop-down rows
	 * always show the template activity.
	 */
	public static class UserActivitySpinnerAdapter extends ArrayAdapter<UserActivity> {
		LinkedList<UserActivity> activities = null;

		public UserActivitySpinnerAdapter(Context context, int textViewResourceId,
																			Collection<UserActivity> activities) {
			super(context, textViewResourceId);
			this.addAll(this.activities = new LinkedList(activities));
		}

		@Override
		public UserActivity getItem(int position) {
			// An empty list returns null instead of throwing, and the spinner listener checks for
			// that null.
			if (activities != null && activities.size() > 0) {
				return activities.get(position);
			}
			return null;
		}

		private int presenceIconRes = 0;
		private String overrideName = null;
		private String overrideEndTime = null;
		private String overrideActivityId = null;

		/**
		 * An icon of 0 and a null name mean no override, so getView falls back to the activity's
		 * own name and active-state icon.
		 */
		public void setOverride(int presenceIcon, String name, String endTime, String activityId) {
			presenceIconRes = presenceIcon;
			overrideName = name;
			overrideEndTime = endTime;
			overrideActivityId = activityId;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final UserActivity activity = super.getItem(position);

			// The NO_ACTIVITY_SET item always gets a freshly inflated view, so a recycled view
			// whose icon was made visible is not reused for it.
			if (convertView == null || "NO_ACTIVITY_SET".equals(activity.getId())) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_activity_layout, null);
			}

			TextView text = convertView.findViewById(R.id.text1);

			TextView endText = convertView.findViewById(R.id.text2);
			text.setText(activity.getName());
			if (!"NO_ACTIVITY_SET".equals(
							activity.getId())) {
				CircleImageView presenceIcon = convertView.findViewById(R.id.image1);
				presenceIcon.setVisibility(View.VISIBLE);
				if (activity.isActive()) {
					presenceIcon.setImageResource(R.drawable.ic_presence_green);
				} else {

					presenceIcon.setImageResource(R.drawable.ic_presence_red);
				}
				text.setCompoundDrawablePadding(8);
			}
			text.setTextColor(ContextCompat.getColor(text.getContext(), R.color.text_color_evrizo_primary));

			// converts 10 dp to pixels
			int paddingInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
			convertView.setPadding(paddingInPx, paddingInPx, convertView.getPaddingRight(), paddingInPx);

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());

				convertView = inflater.inflate(R.layout.spinner_activity_layout, null);
			}

			TextView text = convertView.findViewById(R.id.text1);

			TextView endText = convertView.findViewById(R.id.text2);
			// The time line is hidden by default and shown only for the overridden item when it
			// has an end time.
			convertView.findViewById(R.id.time_layout).setVisibility(View.GONE);
			final UserActivity activity = super.getItem(position);
			if (overrideActivityId != null && TextUtils.equals(overrideActivityId, activity.getId())) {

				if (overrideName != null) {
					text.setText(overrideName);
					if (!TextUtils.isEmpty(overrideEndTime)) {
						endText.setText(Html.fromHtml(
										getContext().getString(R.string.presence_activity_ends)
														+ " <b>"
														+ overrideEndTime + "</b>",
										Html.FROM_HTML_MODE_LEGACY));
						convertView.findViewById(R.id.time_layout).setVisibility(View.VISIBLE);
					}
				} else {
					text.setText(activity.getName());
				}

				CircleImageView presenceIcon = convertView.findViewById(R.id.image1);
				presenceIcon.setVisibility(View.VISIBLE);
				// A non-zero override icon wins. Otherwise the icon follows the activity's active
				// state.
				if (presenceIconRes != 0) {

					presenceIcon.setImageResource(presenceIconRes);
				} else if (activity.isActive()) {
					presenceIcon.setImageResource(R.drawable.ic_presence_green);
				} else if (!activity.isActive()) {
					presenceIcon.setImageResource(R.drawable.ic_presence_red);
				}

			} else {
				text.setText(activity.getName());

				CircleImageView presenceIcon = convertView.findViewById(R.id.image1);
				presenceIcon.setVisibility(View.VISIBLE);
				if (activity.isActive()) {
					presenceIcon.setImageResource(R.drawable.ic_presence_green);
				} else if (!activity.isActive()) {
					presenceIcon.setImageResource(R.drawable.ic_presence_red);
				}
			}

			text.setTextColor(ContextCompat.getColor(text.getContext(), R.color.text_color_evrizo_primary));

			endText.setTextColor(ContextCompat.getColor(text.getContext(), R.color.text_color_evrizo_primary));

			return convertView;

		}
	}

	/**
	 * Copies the roles into the adapter and draws each row's name in the primary text colour. The
	 * drop-down rows get the same 10 dp padding as activity rows.
	 */
	public static class RoleSpinnerAdapter extends ArrayAdapter<Role> {
		public RoleSpinnerAdapter(Context context, int textViewResourceId, Collection<Role> roles) {
			super(context, textViewResourceId);
			this.addAll(new LinkedList(roles));
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			}

			final Role role = super.getItem(position);
			TextView text = convertView.findViewById(android.R.id.text1);
			text.setText(role.getName());
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_evrizo_primary));
			int paddingInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
			convertView.setPadding(paddingInPx, paddingInPx, convertView.getPaddingRight(), paddingInPx);
			return convertView;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(android.R.layout.simple_spinner_item, null);
			}
			final Role role = super.getItem(position);
			TextView text = convertView.findViewById(android.R.id.text1);
			text.setText(role.getName());
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_evrizo_primary));
			return convertView;
		}
	}

	/**
	 * Linear scan of the spinner adapter. Returns -1 when the id is empty, the spinner is missing
	 * or no item matches, and callers skip selection on -1.
	 */
	private int findActivityPosition(String id) {
		if (!TextUtils.isEmpty(id) && activitySpinner != null) {
			for (int i = 0; i < activitySpinner.getAdapter().getCount(); i++) {
				UserActivity a = (UserActivity) activitySpinner.getAdapter().getItem(i);

				if (a.getId().equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}

	private int findRolePosition(String id) {
		if (!TextUtils.isEmpty(id) && roleSpinner != null) {
			for (int i = 0; i < roleSpinner.getAdapter().getCount(); i++) {
				Role r = (Role) roleSpinner.getAdapter().getItem(i);

				if (r.getId().equals(id)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Null when the spinner is unbound or empty. Callers then fall back to other ids or skip the
	 * id.
	 */
	private UserActivity getSelectedActivity() {
		if (activitySpinner != null && activitySpinner.getCount() > 0) {
			return (UserActivity) activitySpinner.getSelectedItem();
		} else {
			return null;
		}
	}

	/**
	 * Only the action bar item is toggled, and nothing happens before the menu exists.
	 */
	private void setMenuEnabled(boolean enabled) {

		if (optionsMenu != null) {
			MenuItem item = optionsMenu.findItem(R.id.actionbar_menu);
			if (item != null) {
				item.setEnabled(enabled);
			}
		}
	}
}
