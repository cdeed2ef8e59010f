/*
 * Runs a dialog for picking meeting participants, fed by a search field whose autocomplete adapter
 * shows the list published by ParticipantViewModel. Picked people are kept in an ordered map keyed
 * by id, or by display name when there is no id, and each one is shown as a chip. A counter shows
 * the number picked, or "picked/limit" when a limit is set. When external matching is on, a typed
 * phone number or email is added on the keyboard's Go action. Any toolbar menu item sends the
 * picked list back to the target fragment under "listParam" and closes the dialog. onCreateView
 * must run first, because it creates the binding, adapter and view model that every other method
 * uses.
 */
package app.participants;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.chip.Chip;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.conference.Participant;
import com.evrizo.mobile.android.rx.services.events.model.EventParticipant;
import com.evrizo.mobile.android.ui.fragments.BaseDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.databinding.FragmentEntryChipsBinding;
import app.chat.settings.BelrazoHelper;

public class ParticipantPickerFragment extends BaseDialogFragment
    implements AdapterView.OnItemClickListener {

  /**
   * Accepts either a number with an optional "+" prefix, an optional parenthesised area code and
   * at least four digits or separators, or a bare string of two or three digits.
   */
  private static final Pattern PHONE_PATTERN = Pattern.compile(
      "((\\+[0-9]+[\\- \\.]*)?" + "(1?[ ]*\\([0-9]+\\)[\\- \\.]*)?"
          + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9]))|([0-9]{2,3})");
  private static final Pattern EMAIL_PATTERN = Pattern.compile(
      "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
  /**
   * Matches any text, line breaks included, that contains the literal "_SPACE_".
   */
  public static final Pattern SPACE_PATTERN = Pattern.compile("([\\s\\S]*_SPACE_[\\s\\S]*)");
  private FragmentEntryChipsBinding binding;
  private ParticipantViewModel viewModel;
  private ParticipantAdapter adapter;
  /**
   * 0 means no limit. It is set from getMaxParticipants in onCreateView.
   */
  private int maxParticipants = 0;
  /**
   * Starting list handed to the adapter; later results arrive through participantObserver.
   */
  List<Participant> results = new ArrayList<>();
  /**
   * Insertion order is kept, so the returned list follows the order of selection. Entries without
   * an id share a display-name key, so two unnamed entries with the same text collapse into one.
   */
  private LinkedHashMap<String, EventParticipant> selectedParticipants = new LinkedHashMap<>();
  private Context themedContext = null;
  public ParticipantViewModel getViewModel(){return viewModel;}


  /**
   * Pushes each published result list into the adapter and redraws the suggestions.
   */
  Observer<List<Participant>> participantObserver = new Observer<List<Participant>>() {
    @Override
    public void onChanged(List<Participant> participants){
      adapter.setParticipants(participants);
      adapter.notifyDataSetChanged();
    }
  };

  private boolean meetStart = false;
  private boolean matchExternal = false;

  /**
   * Callers put the participant into the map before calling this, so the size check shows the chip
   * row once the first chip arrives. Only chips with added=true get a close icon and a removal
   * listener, so preloaded chips in meet-start mode cannot be removed.
   */
  private void addChip(EventParticipant eventParticipant, boolean added) {
    if(selectedParticipants.size() > 0){
      binding.chipScroll.setVisibility(View.VISIBLE);
    }else{
      binding.chipScroll.setVisibility(View.GONE);
    }
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    final Chip newChip = (Chip) inflater.inflate(R.layout.chips, null);
    newChip.setText(eventParticipant.getDisplayName());
    newChip.setCloseIconVisible(added);
    newChip.setClickable(added);
    newChip.setCheckable(false);
    newChip.setTag(eventParticipant);


    binding.chipGroup.addView(newChip);
    if(added){
      newChip.setOnCloseIconClickListener(n -> removeChip(newChip, n));
    }
    // Posted so the scroll runs after layout has measured the new chip; run at once, it could stop
    // short of the last row.
    binding.chipScroll.post(new Runnable() {
      @Override
      public void run() {
        binding.chipScroll.fullScroll(ScrollView.FOCUS_DOWN);
      }
    });
  }

  private EventParticipant toEventParticipant(Participant participant) {
    EventParticipant eventParticipant = new EventParticipant();
    // An empty id becomes null, so every key computed from this object falls back to the display
    // name.
    eventParticipant.setId(TextUtils.isEmpty(participant.getId()) ? null : participant.getId());
    eventParticipant.setFirstName(participant.getFirstName());
    eventParticipant.setLastName(participant.getLastName());
    eventParticipant.setEmail(participant.getEmail());
    eventParticipant.setBusinessPhone(participant.getBusinessPhone());
    // When the mobile number is empty, the business number fills in, so a contact with only a
    // business phone still has a mobile number.
    String mobilePhone = !TextUtils.isEmpty(participant.getMobilePhone()) ? participant.getMobilePhone() : participant.getBusinessPhone();
    eventParticipant.setMobilePhone(mobilePhone);
    eventParticipant.setShowDetailsWithName(participant.isShowDetailsWithName());
    return eventParticipant;
  }

  private void removeChip(Chip chip, View v) {
    if(chip.getTag() != null) {
      EventParticipant chipParticipant = (EventParticipant) chip.getTag();
      // Rebuilds the key the same way it was built on insertion; any other rule would leave the
      // entry in the map while its chip disappears.
      String key = !TextUtils.isEmpty(chipParticipant.getId()) ? chipParticipant.getId()
          : chipParticipant.getDisplayName();
      selectedParticipants.remove(key);
      binding.countText.setText(
          (maxParticipants > 0 ? selectedParticipants.size() + "/" + maxParticipants : selectedParticipants.size()) + " " + getString(R.string.participants));
      // v is the view the close-icon listener received, which is the chip itself.
      binding.chipGroup.removeView(v);
    }
  }

  /**
   * The parameter hides the field of the same name, so the map is reached through this.
   */
  private void addParticipants(ArrayList<EventParticipant> selectedParticipants){
    if(selectedParticipants.size() > 0){
      binding.chipScroll.setVisibility(View.VISIBLE);
    }else{
      binding.chipScroll.setVisibility(View.GONE);
    }
    for(EventParticipant eventParticipant: selectedParticipants){
      eventParticipant.setShowDetailsWithName(EventParticipant.isNamedWithoutId(eventParticipant));
      String key = !TextUtils.isEmpty(eventParticipant.getId()) ? eventParticipant.getId() : eventParticipant.getDisplayName();
      // Stored before addChip so the visibility check inside addChip sees a non-empty map. The
      // counter is not set here; onCreateView sets it after this returns.
      this.selectedParticipants.put(key,eventParticipant);
      addChip(eventParticipant,!meetStart);
    }
  }

  private void searchParticipants(String query) {
    if(TextUtils.isEmpty(query)){
      return;
    }

    // Removing and re-adding keeps exactly one registration of participantObserver, however many
    // keystrokes call this.
    final boolean alreadyObserved = viewModel.getParticipants().hasActiveObservers();
    if (alreadyObserved) {
      viewModel.getParticipants().removeObserver(participantObserver);
    }

    viewModel.getParticipants().observe(this, participantObserver);
    adapter.getFilter().filter(query);
  }

  private void updateDoneIcon() {
    Menu menu = binding.toolbar.getMenu();
    if (menu != null) {
      MenuItem doneItem = menu.findItem(R.id.rp_picker_done_item);
      if (doneItem != null) {
        // Full opacity, making the done icon look enabled.
        doneItem.getIcon().setAlpha(255);
      }
    }
  }

  private void addTypedParticipant(String usertext) {
    Matcher phoneMatcher = PHONE_PATTERN.matcher(usertext);
    Matcher emailMatcher = EMAIL_PATTERN.matcher(usertext);
    Participant participant = new Participant();
    // The phone test runs first, so text that matches both patterns is added as a phone number.
    // With matchExternal off, typed text is never added.
    if(phoneMatcher.matches() && matchExternal){
      participant.setMobilePhone(DateFormatter.formatPhoneNumber(usertext));
      participant.setFirstName(usertext);
    } else if(emailMatcher.matches() && matchExternal) {
      participant.setEmail(usertext);
      participant.setFirstName(usertext);
    } else {
      return;
    }
    String key = !TextUtils.isEmpty(participant.getId())
        ? participant.getId() : participant.getDisplayName();
    // A duplicate is ignored and the typed text stays in the field.
    if (selectedParticipants.get(key) != null) {
      return;
    }
    // At the limit the field is cleared without adding, for example a fifth entry when the limit
    // is 4.
    if (maxParticipants > 0 && selectedParticipants.size() >= maxParticipants) {
      binding.searchInput.setText("");
      return;
    }
    EventParticipant eventParticipant = toEventParticipant(participant);
    // The key is rebuilt from the EventParticipant so it matches the key that removeChip computes
    // from the chip's tag.
    key = !TextUtils.isEmpty(eventParticipant.getId()) ? eventParticipant.getId()
        : eventParticipant.getDisplayName();
    selectedParticipants.put(key, eventParticipant);

    addChip(eventParticipant, true);
    binding.countText.setText(
        (maxParticipants > 0 ? selectedParticipants.size() + "/" + maxParticipants : selectedParticipants.size()) + " " + getString(R.string.participants));
    binding.searchInput.setText("");
  }
  /**
   * No limit check happens here; onItemClick does it. A participant already in the map is not
   * added again, but the counter and the field are still refreshed.
   */
  public void selectParticipant(Participant participant){
    String key = !TextUtils.isEmpty(participant.getId()) ? participant.getId()
        : participant.getDisplayName();
    if (selectedParticipants.get(key) == null) {
      EventParticipant eventParticipant = toEventParticipant(participant);
      selectedParticipants.put(key, eventParticipant);
      addChip(eventParticipant, true);
    }
    binding.countText.setText(
        (maxParticipants > 0 ? selectedParticipants.size() + "/" + maxParticipants : selectedParticipants.size()) + " " + getString(R.string.participants));
    binding.searchInput.setText("");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Pan mode makes the keyboard shift the window instead of resizing it.
    getActivity().getWindow().
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    themedContext = new ContextThemeWrapper(getActivity(), R.style.EvrizoRecurrenceTheme);
    getActivity().getWindow().
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    binding = DataBindingUtil.inflate(inflater.cloneInContext(themedContext), R.layout.fragment_entry_chips, container, false);
    binding.toolbar.getNavigationIcon();


    viewModel = new ViewModelProvider(this).get(ParticipantViewModel.class);
    adapter = new ParticipantAdapter(this,results);
    binding.chipScroll.setVisibility(View.GONE);

    // Suggestions start after one typed character.
    binding.searchInput.setThreshold(1);
    binding.searchInput.setAdapter(adapter);
    binding.searchInput.setOnItemClickListener(this);

    binding.searchInput.requestFocus();
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    binding.searchInput.setHint(R.string.collaboration_search_participants);
    boolean roomEnable = AppSettings.getInstance()
        .getBoolean(AppSettings.SettingKey.FeatureRooms, false);
    boolean collabEnable = AppSettings.getInstance()
        .getBoolean(AppSettings.SettingKey.FeatureCollaboration, false);
    maxParticipants =  BelrazoHelper.getInstance(getActivity().getApplication()).getMaxParticipants();

    // Settings give the default; a "match_external" argument read below overrides it.
    matchExternal = roomEnable || collabEnable;

    if(!PermissionManager.getInstance().hasContactsPermissions(getActivity())){
      PermissionManager.getInstance().requestContactsPermissions(this);
    }


    Bundle bundle = getArguments();
    if(bundle != null){
      // meetStart is read before "listParam" so that addParticipants builds preloaded chips with
      // the right removable flag.
      if(bundle.containsKey("isMeetStart"))
        meetStart = bundle.getBoolean("isMeetStart");
      if(bundle.containsKey("match_external"))
        matchExternal = bundle.getBoolean("match_external");
      if(bundle.containsKey("listParam")){
        ArrayList<EventParticipant> selectedParticipants = bundle.getParcelableArrayList("listParam");
        if(selectedParticipants != null && selectedParticipants.size() > 0)
          addParticipants(selectedParticipants);
      }
    }

    // Set after the preloaded participants are added, so it counts them, for example "3/10
    // participants" with a limit of 10.
    binding.countText.setText((maxParticipants > 0 ? selectedParticipants.size() + "/" + maxParticipants : selectedParticipants.size()) + " " + getString(R.string.participants));

    binding.searchInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // The hint is hidden while text is present and restored when the field is empty.
          if (s.length() > 0){
            binding.searchInput.setHint("");
          }
          else {
            binding.searchInput.setHint(R.string.collaboration_search_participants);
          }
          if (s.length() >= 1) {
            searchParticipants(s.toString());
          }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
      });
     binding.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)  {
        // Only the Go action adds typed text; other actions are left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          addTypedParticipant(binding.searchInput.getText().toString().trim());
          return true;
        }
        else
          return false;
      }
    });

    binding.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Any item of the toolbar menu lands here; the map's values are copied in selection order.
        ArrayList<EventParticipant> selected = new ArrayList<>(selectedParticipants.values());

        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("listParam", selected);
        // Without a target fragment the dialog closes and the selection is dropped.
        if (null != getTargetFragment()) {
          getTargetFragment()
              .onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
        }
        dismiss();
        return false;
      }
    });
    binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closes without sending a result.
        dismiss();
      }
    });

    updateDoneIcon();
    return binding.getRoot();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Participant participant = adapter.getItem(position);

    if (null != participant) {
      // A limit of 0 means unlimited; at the limit the pick is refused and the field is cleared.
      if(maxParticipants == 0 || selectedParticipants.size() < maxParticipants)
        selectParticipant(participant);
      else{
        binding.searchInput.setText("");
      }
    }
  }



}
