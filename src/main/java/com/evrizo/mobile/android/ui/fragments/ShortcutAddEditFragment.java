/*
 * Shows a form for creating a new shortcut, or editing the ShortcutDTO passed in the arguments
 * under "shortcut": a name, an icon from a fixed grid, an activity, a duration and, when feature
 * settings allow, availability and call diversion. onCreateView finds the views, builds the
 * adapters, wires the listeners and then copies an edited shortcut's values into the controls.
 * saveShortcut reads the controls back into the DTO and passes it to the target fragment's
 * onActivityResult, with code 3 for a new shortcut and 4 for an edited one. The fields hasIcon,
 * shortcutActivityId and defaultAvailabilityPosition are shared by several listeners to tell
 * restored selections from user changes. The toolbar's done item is enabled or dimmed according to
 * the diversion number's validity.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ShortcutTime;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.rx.services.shortcuts.model.DurationType;
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutActivityDiversionMode;
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutAvailability;
import com.evrizo.mobile.android.rx.services.shortcuts.model.ShortcutDTO;
import com.evrizo.mobile.android.ui.ExpandableHeightGridView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ShortcutAddEditFragment extends BaseDialogFragment
{
	/**
	 * Grid cell that inflates simple_icon_layout into itself and implements Checkable, so the
	 * GridView's single-choice mode can check it; the checked state is shown by toggling the
	 * checked_layout overlay between VISIBLE and GONE.
	 */
	public class CheckableIconView extends RelativeLayout implements Checkable
	{
		private boolean checkedState = false;

		public CheckableIconView(final Context context)
		{
			super(context);

			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.simple_icon_layout, this, true);
		}

		@Override
		public boolean isChecked()
		{
			return checkedState;
		}

		@Override
		public void setChecked(final boolean checked)
		{
			checkedState = checked;

			if (!checked)
			{
				findViewById(R.id.checked_layout).setVisibility(GONE);
			}
			else
			{
				findViewById(R.id.checked_layout).setVisibility(VISIBLE);
			}
		}

		@Override
		public void toggle()
		{
			setChecked(!checkedState);
		}
	}

	public class IconGridAdapter extends ArrayAdapter<Integer>
	{
		int selectedPosition = 0;

		public IconGridAdapter(final Context context, final int resource, final List<Integer> objects)
		{
			super(context, resource, objects);
		}

		/**
		 * Turns the name into a drawable id with getIdentifier in the activity's package, then
		 * scans the items for that id. getIdentifier returns 0 for an unknown name, and no item
		 * matches 0, so unknown names fall back to position 0, the first icon.
		 */
		public int findPositionByName(final String resourceName) {
			// Get the resource ID for the provided drawable name
			final int targetResId = getResources().getIdentifier(resourceName, "drawable", getActivity().getPackageName());

			// Iterate through the list of icon resources
			for (int i = 0; i < getCount(); i++) {
				// Get the resource ID for the current position
				final int currentResId = getItem(i);

				// Check if the current resource ID matches the target
				if (targetResId == currentResId) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent)
		{
			CheckableIconView iconLayout;
			if (convertView == null)
			{
				iconLayout = new CheckableIconView(getContext());
			}
			else
			{
				iconLayout = (CheckableIconView) convertView;
			}

			((ImageView)iconLayout.findViewById(R.id.icon)).setImageDrawable(ContextCompat.getDrawable(getContext(), getItem(position)));

			// Reads the enclosing fragment's hasIcon field, so no cell is checked here for an
			// edited shortcut whose stored image name matched no drawable.
			if (position == selectedPosition && hasIcon)
			{
				iconLayout.setChecked(true);
			}

			return iconLayout;
		}
	}

	/**
	 * Spinner adapter over UserActivity items; the closed spinner and the drop-down both use
	 * spinner_custom_selected_layout and show a green or red presence dot from isActive.
	 */
	public class ActivitySpinnerAdapter extends ArrayAdapter<UserActivity>
	{
		private Context context;

		public ActivitySpinnerAdapter(final Context context, final int resource, final Collection<UserActivity> activities)
		{
			super(context, resource);

			this.context = context;
			// The collection is copied into a LinkedList and added in its iteration order, which
			// sets the positions that findPosition returns.
			addAll(new LinkedList<>(activities));
		}

		/**
		 * Linear scan by activity id that returns the first match, or 0 when there is none.
		 * activityId must not be null because equals is called on it; the caller only uses this
		 * after containsActivity has matched the id.
		 */
		public int findPosition(final String activityId)
		{
			for (int i = 0; i < getCount(); i++)
			{
				if (activityId.equals(getItem(i).getId()))
				{
					return i;
				}
			}

			return 0;
		}

		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
		{
			View row = convertView;

			final UserActivity currentActivity = super.getItem(position);

			// The NO_ACTIVITY_SET placeholder always gets a freshly inflated row rather than
			// convertView, because a recycled row may have had image1 made visible below and the
			// placeholder never sets it.
			if (row == null || "NO_ACTIVITY_SET".equals(currentActivity.getId()))
			{
				final LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.spinner_custom_selected_layout, null);
			}

			((TextView)row.findViewById(R.id.text1)).setText(currentActivity.getName());

			if (!"NO_ACTIVITY_SET".equals(currentActivity.getId()))
			{
				CircleImageView imageView = row.findViewById(R.id.image1);
				imageView.setVisibility(View.VISIBLE);

				if (currentActivity.isActive())
				{
					imageView.setImageResource(R.drawable.ic_presence_green);
				}
				else
				{
					imageView.setImageResource(R.drawable.ic_presence_red);
				}
			}

			final float dp = 10;
			// Converts 10dp to pixels with the screen density; for example, at density 2.0 px10 is
			// 20, so left, top and bottom get 20px while right padding is kept.
			final int px10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());

			row.setPadding(px10, px10, row.getPaddingRight(), px10);

			return row;
		}

		/**
		 * The closed spinner's row always shows the presence dot and hides text2, even for entries
		 * the drop-down treats as the placeholder.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			View row = convertView;

			if (row == null)
			{
				final LayoutInflater inflater = LayoutInflater.from(getContext());
				row = inflater.inflate(R.layout.spinner_custom_selected_layout, null);
			}

			final UserActivity currentActivity = super.getItem(position);
			((TextView)row.findViewById(R.id.text1)).setText(currentActivity.getName());

			CircleImageView imageView = row.findViewById(R.id.image1);
			imageView.setVisibility(View.VISIBLE);

			if (currentActivity.isActive())
			{
				imageView.setImageResource(R.drawable.ic_presence_green);
			}
			else if (!currentActivity.isActive())
			{
				imageView.setImageResource(R.drawable.ic_presence_red);
			}

			row.findViewById(R.id.text2).setVisibility(View.GONE);

			return row;
		}
	}

	/**
	 * Null means a new shortcut is being created; otherwise it is the DTO from the arguments, and
	 * saveShortcut writes into that same object.
	 */
	private ShortcutDTO shortcut;
	private EditText nameEdit;
	ExpandableHeightGridView iconGrid;
	Spinner activitySpinner;
	Spinner timeSpinner;
	private EditText diversionNumberEdit;
	private Spinner diversionSpinner;
	private Spinner availabilitySpinner;
	private Toolbar toolbar;
	/**
	 * Starts as the edited shortcut's activity id. It is cleared once the user picks a different
	 * activity or changes availability, and while it is set the availability listener ignores the
	 * restored default selection.
	 */
	private String shortcutActivityId = null;
	/**
	 * False only when an edited shortcut's image id names no drawable; any icon click sets it back
	 * to true. While false, saveShortcut leaves the image id unchanged.
	 */
	private boolean hasIcon = true;

	List<Integer> iconResIds;

	/**
	 * Checks whether UserConfigManager's activity list has an entry with this id; activityId must
	 * not be null.
	 */
	private boolean containsActivity(final String activityId)
	{
		final ArrayList<UserActivity> activities = UserConfigManager.getInstance().getActivityList();

		for (int i = 0 ; i < activities.size() ; i++)
		{
			if (activityId.equals(activities.get(i).getId()))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Availability spinner index for the shortcut: 0 is Available and 1 is DoNotDisturb. It is 1
	 * for a new shortcut and is replaced from the edited shortcut's availability.
	 */
	private int defaultAvailabilityPosition = 1;

	/**
	 * Copies every control into the DTO, creating one first if none was passed in, then returns it
	 * to the target fragment.
	 */
	private void saveShortcut() {
		int resultCode = 0;
		if (shortcut == null)
		{
			shortcut = new ShortcutDTO();
			resultCode = 3; // Create
		}
		else
		{
			resultCode = 4; // Edit
		}

		shortcut.setName(nameEdit.getText().toString());
		// Fixed durations are stored as Minutes plus a count, for example SHORTCUT_2_HRS becomes
		// 120. No-end and next-working-day set only the type, and any other value falls back to
		// NoEndTime.
		switch ((ShortcutTime) timeSpinner.getSelectedItem())
		{
			case SHORTCUT_15_MIN:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(15L);
				break;
			case SHORTCUT_30_MIN:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(30L);
				break;
			case SHORTCUT_45_MIN:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(45L);
				break;
			case SHORTCUT_1_HRS:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(60L);
				break;
			case SHORTCUT_90_MIN:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(90L);
				break;
			case SHORTCUT_2_HRS:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(120L);
				break;
			case SHORTCUT_4_HRS:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(240L);
				break;
			case SHORTCUT_8_HRS:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(480L);
				break;
			case SHORTCUT_24_HRS:
				shortcut.setDurationType(DurationType.Minutes);
				shortcut.setDurationMinutes(1440L);
				break;
			case SHORTCUT_NO_END_TIME:
				shortcut.setDurationType(DurationType.NoEndTime);
				break;
			case SHORTCUT_NEXT_WORKING_DAY:
				shortcut.setDurationType(DurationType.UntilNextWorkingDay);
				break;
			default:
				shortcut.setDurationType(DurationType.NoEndTime);
				break;
		}

		if (activitySpinner.getSelectedItem() != null)
		{
			shortcut.setActivityId(((UserActivity) activitySpinner.getSelectedItem()).getId());
		}

		if(hasIcon)
		{
			// The checked grid position gives a drawable id, and that id is stored as its entry
			// name (R.drawable.ic_shortcut_car becomes "ic_shortcut_car"), the inverse of
			// findPositionByName.
			int drawableResourceId = ((IconGridAdapter) iconGrid.getAdapter()).getItem(iconGrid.getCheckedItemPosition());
			String resourceName = getResources().getResourceEntryName(drawableResourceId);
			shortcut.setImageId(resourceName);
		}

		// Diversion spinner positions 0, 1 and 2 map to DoNotChangeDiversion, ClearDiversion and
		// SetDiversion; only SetDiversion keeps the typed number. With the feature off, an edited
		// shortcut keeps its existing diversion values.
		if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDiversion, false))
		{
			if (diversionSpinner.getSelectedItemPosition() == 0)
			{
				shortcut.setDiversionMode(ShortcutActivityDiversionMode.DoNotChangeDiversion);
				shortcut.setDiversionPhoneNumber("");
			}
			else if (diversionSpinner.getSelectedItemPosition() == 1)
			{
				shortcut.setDiversionMode(ShortcutActivityDiversionMode.ClearDiversion);
				shortcut.setDiversionPhoneNumber("");
			}
			else if (diversionSpinner.getSelectedItemPosition() == 2)
			{
				shortcut.setDiversionMode(ShortcutActivityDiversionMode.SetDiversion);
				shortcut.setDiversionPhoneNumber(diversionNumberEdit.getText().toString());
			}

		}

		// With the availability feature off, the DTO's availability is not touched.
		if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureAvailabilityOverride, false))
		{
			if (availabilitySpinner.getSelectedItemPosition() == 0)
			{
				shortcut.setAvailability(ShortcutAvailability.Available);
			}
			else if (availabilitySpinner.getSelectedItemPosition() == 1)
			{
				shortcut.setAvailability(ShortcutAvailability.DoNotDisturb);
			}
		}

		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		bundle.putParcelable("shortcut", shortcut);
		intent.putExtras(bundle);

		// The dialog is dismissed before the result is delivered. The target fragment and request
		// code must have been set on this fragment beforehand.
		dismiss();

		getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
	}

	private void setupToolbarActions() {
		// Any toolbar menu item click saves; the navigation button closes the dialog without
		// sending a result.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				saveShortcut();
				return false;
			}
		});

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});
	}

	/**
	 * Looks up the done item and dims its icon to alpha 128 of 255 when disabled. It returns
	 * silently if the menu or the item is missing.
	 */
	public void setDoneEnabled(boolean enabled)
	{
		Menu menu = toolbar.getMenu();
		MenuItem doneItem;

		if (menu == null) return;
		if ((doneItem = menu.findItem(R.id.rp_picker_done_item)) == null) return;

		doneItem.getIcon().setAlpha(enabled ? 255 : 128);
		doneItem.setEnabled(enabled);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.shortcut_add_edit, container, false);

		nameEdit = root.findViewById(R.id.activity_name_value_textview);
		// On the IME done action, focus moves to schedule_presence_content and the soft keyboard
		// is hidden. Returning false lets the default editor handling run as well.
		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					root.findViewById(R.id.schedule_presence_content).requestFocus();
					final InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ShortcutAddEditFragment.this.getView().getWindowToken(), 0);
				}

				return false;
			}
		});

		toolbar = root.findViewById(R.id.toolbar);
		setupToolbarActions();

		// Edit mode, entered only when the arguments carry a "shortcut" entry.
		if (getArguments() != null && getArguments().containsKey("shortcut"))
		{
			shortcut = getArguments().getParcelable("shortcut");
			shortcutActivityId = shortcut.getActivityId();

			if (shortcut.getAvailability() == ShortcutAvailability.Available) {
				defaultAvailabilityPosition = 0;
			} else if (shortcut.getAvailability() == ShortcutAvailability.DoNotDisturb) {
				defaultAvailabilityPosition = 1;
			}

			// getIdentifier returns 0 for a name with no matching drawable. In that case icon
			// preselection is skipped and the stored image id is kept unless the user taps an
			// icon.
			if (getResources().getIdentifier(shortcut.getImageId(), "drawable", getActivity().getPackageName()) <= 0)
			{
				hasIcon = false;
			}
		}

		// The order here sets the grid positions; position 0 (ic_shortcut_big_green) is the
		// default for new shortcuts and the fallback for unknown names.
		iconResIds = new ArrayList<>();
		iconResIds.add(R.drawable.ic_shortcut_big_green);
		iconResIds.add(R.drawable.ic_shortcut_big_red);
		iconResIds.add(R.drawable.ic_shortcut_car);
		iconResIds.add(R.drawable.ic_shortcut_coffee);
		iconResIds.add(R.drawable.ic_shortcut_home);
		iconResIds.add(R.drawable.ic_shortcut_office);
		iconResIds.add(R.drawable.ic_shortcut_pizza);
		iconResIds.add(R.drawable.ic_shortcut_plane);
		iconResIds.add(R.drawable.ic_shortcut_watch);

		iconGrid = root.findViewById(R.id.myId);
		final IconGridAdapter iconAdapter = new IconGridAdapter(getContext(), R.layout.simple_icon_layout, iconResIds);
		// Single choice mode lets saveShortcut read the picked icon through
		// getCheckedItemPosition.
		iconGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		iconGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// A click, whether by the user or from the posted performItemClick calls below,
				// marks that an icon is chosen. notifyDataSetChanged then redraws the cells so the
				// checked overlays are updated.
				hasIcon = true;
				if (view instanceof CheckableIconView)
				{
					((CheckableIconView) view).setChecked(true);
				}
				((IconGridAdapter) iconGrid.getAdapter()).notifyDataSetChanged();
			}
		});
		iconGrid.setAdapter(iconAdapter);
		iconGrid.setExpanded(true);

		activitySpinner = root.findViewById(R.id.activity_spinner);
		final ActivitySpinnerAdapter activityAdapter = new ActivitySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, UserConfigManager.getInstance().getActivities());
		activityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(activityAdapter);

		timeSpinner = root.findViewById(R.id.time_spinner);

		ShortcutTime times[];
		// Unless FeaturePresenceUntilNextWorkingDay is on, SHORTCUT_NEXT_WORKING_DAY is removed
		// and the remaining values keep their enum order, which shifts every later spinner index
		// down by one.
		if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeaturePresenceUntilNextWorkingDay, false))
		{
			ShortcutTime all [] = ShortcutTime.values();
			List<ShortcutTime> temp = new ArrayList<>();
			for (int i = 0 ; i < all.length ; i++)
			{
				if (all[i] != ShortcutTime.SHORTCUT_NEXT_WORKING_DAY)
				{
					temp.add(all[i]);
				}
			}

			times = new ShortcutTime[temp.size()];
			temp.toArray(times);
		}
		else
		{
			times = ShortcutTime.values();
		}

		// These sections are shown only when their feature setting is on; saveShortcut checks the
		// same settings before reading the spinners.
		if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureAvailabilityOverride, false))
		{
			root.findViewById(R.id.availability_header).setVisibility(View.GONE);
			root.findViewById(R.id.availability_spinner).setVisibility(View.GONE);
		}
		else
		{
			root.findViewById(R.id.availability_header).setVisibility(View.VISIBLE);
			root.findViewById(R.id.availability_spinner).setVisibility(View.VISIBLE);
		}

		if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDiversion, false))
		{
			root.findViewById(R.id.call_diverstion_header).setVisibility(View.GONE);
			root.findViewById(R.id.diversion_number_layout).setVisibility(View.GONE);
		}
		else
		{
			root.findViewById(R.id.call_diverstion_header).setVisibility(View.VISIBLE);
			root.findViewById(R.id.diversion_number_layout).setVisibility(View.VISIBLE);
		}

		// Both the closed view and the drop-down rows show ShortcutTime.getDisplayName in the
		// activity's context instead of the adapter's default toString text.
		final ArrayAdapter<ShortcutTime> timeAdapter = new ArrayAdapter<ShortcutTime>(getActivity(), android.R.layout.simple_spinner_item, times)
		{
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getDropDownView(position, convertView, parent);

				TextView textview = (TextView) view;
				ShortcutTime time = getItem(position);
				textview.setText(time.getDisplayName(getActivity()));

				return view;
			}

			@Override
			public View getView(final int position, final View convertView, final ViewGroup parent)
			{
				final View view = super.getView(position, convertView, parent);

				final TextView textview = (TextView) view;
				final ShortcutTime time = getItem(position);
				textview.setText(time.getDisplayName(getActivity()));

				return view;
			}
		};

		timeAdapter.setDropDownViewResource(R.layout.add_shortcut_item);
		timeSpinner.setAdapter(timeAdapter);

		// When the selected activity differs from shortcutActivityId, the tracking id is cleared
		// and availability follows the activity: 0 if it is active, 1 otherwise. Restoring the
		// edited shortcut's own activity matches the id, so its saved availability is left alone.
		activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				if (activitySpinner.getSelectedView() != null)
				{
					final UserActivity activity = (UserActivity) activitySpinner.getAdapter().getItem(position);
					if (!TextUtils.equals(shortcutActivityId, activity.getId()))
					{
						shortcutActivityId = null;
						if (activity.isActive())
						{
							availabilitySpinner.setSelection(0);
						}
						else
						{
							availabilitySpinner.setSelection(1);
						}
					}
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> arg0)
			{
			}

		});

		diversionSpinner = root.findViewById(R.id.diversion_options_spinner);
		availabilitySpinner = root.findViewById(R.id.availability_spinner);
		availabilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (activitySpinner != null && activitySpinner.getSelectedView() != null) {
					// While the edited shortcut's activity is still tracked, a selection equal to
					// defaultAvailabilityPosition is treated as the restore and ignored.
					if (shortcutActivityId != null && position == defaultAvailabilityPosition) {
						return;
					}

					// Any other change clears the tracking id and recolors only the presence dot
					// in the activity spinner's selected view (green for 0, red for 1); the chosen
					// activity itself does not change.
					shortcutActivityId = null;
					final TextView text = activitySpinner.getSelectedView().findViewById(R.id.text1);
					final CircleImageView frameImage = activitySpinner.getSelectedView().findViewById(R.id.image1);
					frameImage.setVisibility(View.VISIBLE);

					if (position == 0) {
						frameImage.setImageResource(R.drawable.ic_presence_green);
					} else if (position == 1) {
						frameImage.setImageResource(R.drawable.ic_presence_red);
					}
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {

			}
		});
		diversionNumberEdit = root.findViewById(R.id.diversion_number_edittext);
		diversionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				// Positions 0 and 1 need no number, so the field is hidden and done is enabled.
				// Position 2 shows and focuses the field and enables done only when the current
				// text passes isValidPhoneNumber.
				if (position == 0)
				{
					diversionNumberEdit.setEnabled(false);
					diversionNumberEdit.setVisibility(View.GONE);
					setDoneEnabled(true);
				}
				else if (position == 1)
				{
					diversionNumberEdit.setEnabled(false);
					diversionNumberEdit.setVisibility(View.GONE);
					setDoneEnabled(true);
				}
				else if (position == 2)
				{
					diversionNumberEdit.setEnabled(true);
					diversionNumberEdit.setVisibility(View.VISIBLE);
					diversionNumberEdit.requestFocus();

					if (DateFormatter.isValidPhoneNumber(diversionNumberEdit.getText().toString()))
					{
						setDoneEnabled(true);
					}
					else
					{
						setDoneEnabled(false);
					}
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent)
			{
			}
		});
		if (shortcut != null)
		{
			toolbar.setTitle(R.string.edit_shortcut);
			((EditText)root.findViewById(R.id.activity_name_value_textview)).setText(shortcut.getName());

			// A missing or unknown activity id adds a warning icon to the activity label and
			// leaves the spinner on its first entry.
			if (shortcut.getActivityId() == null || !containsActivity(shortcut.getActivityId()))
			{
				((TextView)root.findViewById(R.id.activity_textview)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_s_content_warning, 0);
			}
			else
			{
				activitySpinner.setSelection(activityAdapter.findPosition(shortcut.getActivityId()));
			}

			if (shortcut.getDurationType() == DurationType.Minutes)
			{
				// Searches the time adapter for the ShortcutTime that getLocalShortcutTime returns
				// for the stored minutes. If the loop finds none, i ends equal to the count and is
				// reset to 0.
				ShortcutTime duration = ShortcutTime.getLocalShortcutTime(shortcut.getDurationMinutes());
				int i;
				for (i = 0 ; i < timeSpinner.getAdapter().getCount() ; i++)
				{
					if (timeSpinner.getAdapter().getItem(i) == duration)
					{
						break;
					}
				}

				if (i >= timeSpinner.getAdapter().getCount())
				{
					i = 0;
				}

				timeSpinner.setSelection(i);
			}
			else if (shortcut.getDurationType() == DurationType.UntilNextWorkingDay)
			{
				// These are fixed indices into the times array, not a lookup, so they depend on
				// ShortcutTime's declaration order and on whether the next-working-day entry was
				// filtered out.
				timeSpinner.setSelection(1);
			}
			else if (shortcut.getDurationType() == DurationType.NoEndTime)
			{
				timeSpinner.setSelection(0);
			}
			else
			{
				timeSpinner.setSelection(0);
			}

			if (hasIcon)
			{
				// Posted so the grid has laid out its children. performItemClick then runs the
				// click listener above, which checks the cell and sets the grid's checked position
				// that saveShortcut reads.
				root.post(new Runnable()
				{
					@Override
					public void run()
					{
						iconGrid.performItemClick(
							iconGrid.getChildAt(iconAdapter.
									findPositionByName(shortcut.getImageId())),
								iconAdapter.findPositionByName(shortcut.getImageId()), 0);
					}
				});
			}

			// Availability values not handled here leave the spinner at its default selection.
			switch (shortcut.getAvailability())
			{
				case Available:
					availabilitySpinner.setSelection(0);
					break;
				case DoNotDisturb:
					availabilitySpinner.setSelection(1);
					break;
			}

			final String diversionNumber = shortcut.getDiversionPhoneNumber();
			final ShortcutActivityDiversionMode mode = shortcut.getActivityDiversionMode();
			switch (mode)
			{
				case DoNotChangeDiversion:
					diversionSpinner.setSelection(0);
					break;
				case ClearDiversion:
					diversionSpinner.setSelection(1);
					break;
				case SetDiversion:
					diversionSpinner.setSelection(2);
					// The number is set before the TextWatcher below is added, so this does not
					// trigger it. The done state then comes from the diversion spinner listener
					// when its selection is reported.
					diversionNumberEdit.setText(diversionNumber);
					break;
			}
		}
		else
		{
			toolbar.setTitle(R.string.new_shortcut);
			// A new shortcut gets the first icon clicked after layout, so saveShortcut always
			// finds a checked icon.
			root.post(new Runnable()
			{
				@Override
				public void run()
				{
					iconGrid.performItemClick(iconGrid.getChildAt(0), 0, 0);
				}
			});
		}

		// Rechecks the diversion number after each edit and enables done only while the text
		// passes isValidPhoneNumber.
		diversionNumberEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{ }

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{ }

			@Override
			public void afterTextChanged(final Editable s)
			{
				if (DateFormatter.isValidPhoneNumber(s.toString()))
				{
					setDoneEnabled(true);
				}
				else
				{
					setDoneEnabled(false);
				}
			}
		});

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Applies the fade animation to the dialog window. getDialog is null when the fragment is not
	 * shown as a dialog, and then nothing is changed.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (getDialog() == null)
		{
			return;
		}

		getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
	}
}
