/*
 * Binds one row of the communication history list, covering calls, voicemails, recordings and
 * faxes, and reacts to taps, long presses and swipe selection on it. The holder reads shared state
 * from its adapter: the audio player manager's selected position and stream id, which decide which
 * row shows the media bar, and the adapter's selection set, which decides which row shows the red
 * delete overlay. bind must run before any click handler, because every handler reads the entry
 * stored in the binding at click time. Unknown numbers trigger a contact lookup task whose result
 * is applied only if the row still shows that number.
 */
package app.rooms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.CallTransfer;
import com.evrizo.mobile.android.CallTransferManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.IllegalActivityIdException;
import com.evrizo.mobile.android.MenuSettingsLoader;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.UserActivity;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.providers.CommunicationHistoryProvider;
import com.evrizo.mobile.android.ui.VoiceMailCallbackActivity;
import com.evrizo.mobile.android.ui.fragments.AddLocalContactDialog;
import com.evrizo.mobile.android.ui.fragments.PlaybackHost;
import com.evrizo.mobile.android.ui.fragments.CallLogFragment;

import app.databinding.CallHistoryItemBinding;
import logging.Logger2;
import navigation.HistoryActions;
import app.presence.PresenceCallback;
import app.presence.PresenceManager;
import tasks.BackgroundTask;
import tasks.TaskRunner;
import voip.AudioRouteViewModel;

/**
 * The holder is its own row click and context menu listener, and the constructor registers it on
 * the root view, so both work before the first bind.
 */
public class CallHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {


    /**
     * Holds the bound entry through setEntry, so the inner listeners read binding.getEntry() when
     * clicked and always act on the entry of the latest bind, even after the holder is recycled.
     */
    private CallHistoryItemBinding binding;
    /**
     * Copied once from the adapter at construction, so a later change of the adapter's mode does
     * not reach holders that already exist.
     */
    private boolean voicemailMode;

    /**
     * The voicemail and recording listeners cast this to Activity for startActivityForResult and
     * the window flags, so those paths need an Activity context.
     */
    private Context context;

    private CallHistoryAdapter adapter;

    private AudioRouteViewModel audioRouteViewModel;
    private CallLogFragment.CallLogListener actionListener;
    private PlaybackHost playbackController;
    /**
     * Read before bind changes any colour, so each bind can restore the normal colour on a
     * recycled view that was last tinted red for a missed call or voicemail.
     */
    private ColorStateList defaultNameColors;
    public CallHistoryViewHolder(CallHistoryItemBinding binding, Context context, CallLogFragment.CallLogListener actionListener, CallHistoryAdapter adapter, PlaybackHost playbackController) {
        super(binding.getRoot());
        this.binding = binding;
        defaultNameColors = binding.nameText.getTextColors();
        voicemailMode = adapter.isVoicemailMode();
        this.context = context;
        this.audioRouteViewModel = adapter.getAudioRouteViewModel();
        this.actionListener = actionListener;
        this.adapter = adapter;

        this.playbackController = playbackController;

        // The name stays hidden until bind has set its text and made it visible.
        binding.nameText.setVisibility(View.INVISIBLE);


        binding.getRoot().setOnClickListener(this);
        binding.getRoot().setOnCreateContextMenuListener(this);

        // Tells the ancestors of the media bar not to intercept touches and consumes every event,
        // so touches on the bar reach neither the row click nor the list's scrolling.
        binding.getRoot().findViewById(R.id.media_bar).setOnTouchListener(
                new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                ((ViewGroup) view).requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

        // Asks the seek bar's parent chain not to intercept, so the list does not take over a
        // drag, while returning false lets the seek bar itself still handle the touch.
        binding.getRoot().findViewById(com.belrazo.sdk.R.id.seekbar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Switches the row between its normal content and the red delete overlay; showing the overlay
     * also stops playback, because the player layout is hidden with the rest of the content.
     */
    private void setSwipeDeleteVisible(boolean visible)
    {
        if(visible)
        {
            itemView.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.text_color_red)));


            binding.secondActionButton.setVisibility(View.GONE);
            binding.nameText.setVisibility(View.GONE);
            binding.infoLayout.setVisibility(View.GONE);
            binding.dateText.setVisibility(View.GONE);
            binding.numberText.setVisibility(View.GONE);

            // The manager can be null, so it is checked before isPlaying is asked.
            if(adapter.getAudioPlayerManager()!=null&&adapter.getAudioPlayerManager().isPlaying()) {
                adapter.getAudioPlayerManager().stopMediaPlayer();
            }
            binding.playerLayout.setVisibility(View.GONE);
            binding.actionsLayout.setVisibility(View.GONE);
            itemView.findViewById(R.id.swipe_delete_layout).setVisibility(View.VISIBLE);
        }else
        {
            itemView.setBackground(context.getResources().getDrawable(R.drawable.evrizo_theme_contactlist_selector));
            binding.secondActionButton.setVisibility(View.VISIBLE);
            binding.nameText.setVisibility(View.VISIBLE);
            binding.infoLayout.setVisibility(View.VISIBLE);
            binding.dateText.setVisibility(View.VISIBLE);
            binding.numberText.setVisibility(View.VISIBLE);
            binding.actionsLayout.setVisibility(View.VISIBLE);
            binding.swipeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The position argument is used to match the selected row; the undo and delete handlers below
     * read the holder's current position instead.
     */
    public void bind(CommunicationEntry com, int position)
    {
        // Must come first: the switch below, the lookup task and every click listener read the
        // entry back through binding.getEntry().
        binding.setEntry(com);
        // Recycled views may still carry the red colour from a missed call or unlistened
        // voicemail, so the default colours are restored before the switch tints again.
        binding.nameText.setTextColor(defaultNameColors);
        // Voicemail mode hides the type icon, so a recycled row gets it back here before the
        // switch decides.
        binding.typeIcon.setVisibility(View.VISIBLE);
        View.OnClickListener primaryListener;
        // Picks the action button listener and the two icons from the entry type, and every branch
        // disables the seek bar, so no row leaves bind with a draggable seek bar.
        switch (binding.getEntry().getType()) {
            case INCOMING_CALL:
                primaryListener = new CallClickListener();
                binding.secondActionButton.setImageResource(R.drawable.ic_content_call);
                binding.typeIcon.setImageResource(R.drawable.ic_content_incoming_call_small);
                itemView.findViewById(R.id.seekbar).setEnabled(false);
                break;
            case OUTGOING_CALL:
                primaryListener = new CallClickListener();
                binding.secondActionButton.setImageResource(R.drawable.ic_content_call);
                binding.typeIcon.setImageResource(R.drawable.ic_content_outgoing_call_small);
                itemView.findViewById(R.id.seekbar).setEnabled(false);
                break;
            case MISSED_CALL:
                primaryListener = new CallClickListener();
                binding.nameText.setTextColor(ContextCompat.getColor(context, R.color.text_color_red));
                binding.secondActionButton.setImageResource(R.drawable.ic_content_call);
                binding.typeIcon.setImageResource(R.drawable.ic_content_missed_call_small);
                itemView.findViewById(R.id.seekbar).setEnabled(false);
                break;
            case VOICEMAIL:
                primaryListener = new VoicemailClickListener();
                // In voicemail mode the type icon is hidden and the name keeps its default colour;
                // outside it, voicemails are tinted red like missed calls.
                if (voicemailMode) {
                    binding.typeIcon.setVisibility(View.GONE);
                } else {
                    binding.nameText.setTextColor(ContextCompat.getColor(context, R.color.text_color_red));
                }
                binding.secondActionButton.setImageResource(R.drawable.ic_content_play);
                binding.typeIcon.setImageResource(R.drawable.ic_content_voicemail_small);
                itemView.findViewById(R.id.seekbar).setEnabled(false);
                break;
            case RECORDING:
                primaryListener = new RecordingClickListener();
                binding.secondActionButton.setImageResource(R.drawable.ic_content_play);
                binding.typeIcon.setImageResource(R.drawable.ic_content_record_small);
                itemView.findViewById(R.id.seekbar).setEnabled(false);
                break;
            case FAX:
                primaryListener = new InfoClickListener();
                binding.secondActionButton.setImageResource(R.drawable.ic_content_fax);
                binding.typeIcon.setImageResource(R.drawable.ic_content_fax_small);
                itemView.findViewById(R.id.seekbar).setEnabled(false);
                break;
            // Types not listed are handled like calls: the button places a call and shows the call
            // icon.
            default:
                primaryListener = new CallClickListener();
                binding.secondActionButton.setImageResource(R.drawable.ic_content_call);
                itemView.findViewById(R.id.seekbar).setEnabled(false);
                break;
        }

        // Listeners are set again on every bind, so the call button's lambda captures this bind's
        // entry rather than one from an earlier use of the holder.
        binding.secondActionButton.setOnClickListener(primaryListener);
        binding.callButton.setOnClickListener(v -> startCall(com, v));
        binding.audioRouteButton.setOnClickListener(v -> onAudioRouteClick(v));
        binding.detailsButton.setOnClickListener(v -> openDetails(v));

        // Every bind starts from the normal layout; the selection check at the end shows the
        // delete overlay again if this row is selected.
        setSwipeDeleteVisible(false);

        // The media bar is hidden first, and the block below shows it again only on the row that
        // owns the player.
        if(itemView.findViewById(R.id.media_bar) != null) {
            itemView.findViewById(R.id.media_bar).setVisibility(View.GONE);
        }

        // Types are compared by name(), so constants with the same name match across enum classes.
        // Rows get media state only when the adapter has an audio player manager.
        if (adapter.getAudioPlayerManager() != null && (CommunicationHistoryProvider.CallType.VOICEMAIL.name().equals(com.getType().name()) || CommunicationHistoryProvider.CallType.RECORDING.name().equals(com.getType().name())))  {
            // Worked example: selected position 3 and stream id "a". Row 3 with id "a" gets an
            // empty player filled in by the manager; row 3 with id "b" gets only the empty player;
            // with selection -1, the row whose id is "a" still gets the full bar; every other row
            // keeps the bar hidden.
            binding.audioRouteButton.setImageDrawable(adapter.getAudioPlayerManager().getAudioRouteDrawable());
            int currentPosition = adapter.getAudioPlayerManager().getSelectedPosition();
            // Null or empty stream ids become "", so streamId is never null when passed to equals
            // below.
            String streamId = TextUtils.isEmpty(adapter.getAudioPlayerManager().getStreamId())?"":adapter.getAudioPlayerManager().getStreamId();

            // The selected row always shows the player frame; the manager fills it only when this
            // entry is the one loaded in the player.
            if(currentPosition == position){
                resetMediaBar();
                if (com.getId().equals(streamId)) {
                    adapter.getAudioPlayerManager().updateMediaBar(binding.secondActionButton, itemView.findViewById(R.id.media_bar), binding.audioRouteButton);
                    if (adapter.getAudioPlayerManager().isPlaying()) {
                        binding.secondActionButton.setImageResource(R.drawable.ic_content_pause);
                    } else {
                        binding.secondActionButton.setImageResource(R.drawable.ic_content_play);
                    }
                }
            }else if(com.getId().equals(streamId)&&currentPosition==-1){
                resetMediaBar();
                adapter.getAudioPlayerManager().updateMediaBar(binding.secondActionButton, itemView.findViewById(R.id.media_bar), binding.audioRouteButton);
                if (adapter.getAudioPlayerManager().isPlaying()) {
                    binding.secondActionButton.setImageResource(R.drawable.ic_content_pause);
                } else {
                    binding.secondActionButton.setImageResource(R.drawable.ic_content_play);
                }
            }
            else
            {
                itemView.findViewById(R.id.media_bar).setVisibility(View.GONE);
            }
        }

        // Voicemail mode counts an entry as handled only when it is both listened and read. In
        // effect the name is bold with the dot shown only while unlistened. A listened but unread
        // entry ends up in normal weight.
        if (voicemailMode) {
            if (com.isListened() && com.isRead()) {
                itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.list_item_selector));
                binding.nameText.setTypeface(Typeface.create(binding.nameText.getTypeface(), Typeface.NORMAL));
                binding.statusIndicator.setVisibility(View.GONE);
                binding.unreadIndicator.setVisibility(View.INVISIBLE);
            } else {
                binding.nameText.setTypeface(Typeface.create(binding.nameText.getTypeface(), Typeface.BOLD));

                if (!com.isListened()) {
                    binding.unreadIndicator.setVisibility(View.VISIBLE);


                } else {
                    itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.list_item_selector));
                    binding.nameText.setTypeface(Typeface.create(binding.nameText.getTypeface(), Typeface.NORMAL));
                    binding.statusIndicator.setVisibility(View.GONE);
                    binding.unreadIndicator.setVisibility(View.INVISIBLE);

                }
            }
        } else {
            // Outside voicemail mode only the read flag counts: unread rows get a bold name and
            // the dot, read rows a normal name and no dot.
            itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.list_item_selector));
            binding.statusIndicator.setVisibility(View.GONE);
            binding.unreadIndicator.setVisibility(View.INVISIBLE);
            if (com.isRead()) {
                binding.nameText.setTypeface(Typeface.create(binding.nameText.getTypeface(), Typeface.NORMAL));
            } else {
                binding.nameText.setTypeface(Typeface.create(binding.nameText.getTypeface(), Typeface.BOLD));
                binding.unreadIndicator.setVisibility(View.VISIBLE);
            }
        }

        // A display name equal to the number means no name is known; getDisplayName() is
        // dereferenced here, so it must not be null.
        if (binding.getEntry().getDisplayName().equals(binding.getEntry().getNumber())) {
            // display name unknown
            binding.nameText.setText(binding.getEntry().getNumber());
            binding.nameText.setVisibility(View.VISIBLE);
            binding.numberText.setText("");
            // Starts a contact lookup for the number; its onResult changes the row only if the
            // name text still equals this number when the result arrives.
            TaskRunner.execute(new LookupContactTask(binding.getEntry().getNumber()));
        } else {
            binding.nameText.setText(binding.getEntry().getDisplayName());
            binding.nameText.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(binding.getEntry().getNumber()))
            {
                binding.numberText.setText(binding.getEntry().getNumber());
            }else
            {
                binding.numberText.setText("");
            }

        }

        // Any row with a number keeps the action button visible; without a number, voicemails and
        // recordings keep it for playback, faxes leave it as it was, and others go INVISIBLE,
        // which keeps its space in the layout.
        if (com.getNumber() != null && com.getNumber().length() != 0) {
            binding.secondActionButton.setVisibility(View.VISIBLE);
        } else {
            if (CommunicationHistoryProvider.CallType.RECORDING.name().equals(com.getType().name()) ||
                    CommunicationHistoryProvider.CallType.VOICEMAIL.name().equals(com.getType().name())) {
                binding.secondActionButton.setVisibility(View.VISIBLE);
            } else if (CommunicationHistoryProvider.CallType.FAX.name().equals(com.getType().name())) {
                // fax entries keep the action button's current visibility
            } else {
                binding.secondActionButton.setVisibility(View.INVISIBLE);
            }
        }

        // No presence id hides the icon but keeps its space.
        if (TextUtils.isEmpty(com.getPresenceId())) {
            binding.presenceIcon.setVisibility(View.INVISIBLE);
        } else {
            binding.presenceIcon.setVisibility(View.VISIBLE);
            // getLineState() is a Boolean that may be null, which counts as false; a true line
            // state takes precedence over online status, and otherwise offline shows red and
            // online green.
            if (binding.getEntry().getLineState() != null && binding.getEntry().getLineState()) {
                binding.presenceIcon.setImageResource(R.drawable.ic_line_state);
            } else {
                if (!binding.getEntry().isOnline()) {
                    binding.presenceIcon.setImageResource(R.drawable.ic_presence_red);
                } else {
                    if (binding.getEntry().isOnline()) {
                        binding.presenceIcon.setImageResource(R.drawable.ic_presence_green);
                    } else {
                        try {
                            UserActivity activity = UserConfigManager.getInstance().getActivity(com.getPresenceId());
                            if (activity != null) {
                                if (activity.isActive()) {
                                    binding.presenceIcon.setImageResource(R.drawable.ic_presence_green);
                                } else {
                                    binding.presenceIcon.setImageResource(R.drawable.ic_presence_red);
                                }
                            }
                        } catch (IllegalActivityIdException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        binding.dateText.setText(DateFormatter.format(com.getTimestamp(), false, true));

        // Refreshes presence for the contact on every bind; on success it notifies observers of
        // the history URI, and a failure is ignored.
        PresenceManager.getInstance().refreshPresence(com.getContactId(), context.getApplicationContext(), new PresenceCallback() {
            @Override
            public void onSuccess() {
                context.getContentResolver().notifyChange(CommunicationHistoryProvider.HISTORY_URI, null);
                Logger2.debug("comHistory", "notifying for presence Manager " + CommunicationHistoryProvider.HISTORY_URI);
            }

            @Override
            public void onFailure() {

            }
        });

        // The delete overlay and its undo and delete handlers are set up only for rows the adapter
        // reports as selected.
        if(adapter.isSelected(position))
        {
            setSwipeDeleteVisible(true);
            itemView.findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo clears every selection in the adapter, not only this row's, and rebinds
                    // this row at its current position.
                    adapter.selectedItems.clear();
                    adapter.notifyItemChanged(getAdapterPosition());
                }
            });

            itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal uses the holder's current adapter position.
                    int currentPosition = getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        adapter.scheduleRemoval(currentPosition);
                    }
                }
            });

            // While pressed, the undo and delete buttons drop to half opacity and return to full
            // on release or cancel; returning false leaves the click listeners above to fire.
            itemView.findViewById(R.id.undo).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itemView.findViewById(R.id.undo).setAlpha((float) 0.5);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            itemView.findViewById(R.id.undo).setAlpha((float) 1);
                            break;
                    }
                    return false;
                }
            });
            itemView.findViewById(R.id.delete).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            itemView.findViewById(R.id.delete).setAlpha((float) 0.5);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            itemView.findViewById(R.id.delete).setAlpha((float) 1);
                            break;
                    } return false;
                }
            });
        }
    }

    /**
     * Sets an empty player: seek bar disabled at 0 and both times "00:00". The audio player
     * manager supplies real values later through updateMediaBar.
     */
    public void resetMediaBar(){
        // The player layout is made visible here; setSwipeDeleteVisible(true) hides it again.
        binding.playerLayout.setVisibility(View.VISIBLE);
        binding.seekBar.setEnabled(false);
        binding.seekBar.setProgress(0);
        binding.elapsedText.setText("00:00");
        binding.durationText.setText("00:00");
    }

    /**
     * Outside voicemail mode a click on a non-audio row goes to onItemCall. In voicemail mode, or
     * for voicemail and recording rows, the row becomes the player selection.
     */
    @Override
    public void onClick(View view) {
        // Audio rows, and every row in voicemail mode, take the player path; the rest are handed
        // to the listener. When the adapter has no audio player manager, the player path does
        // nothing.
        if (!voicemailMode &&
                !CommunicationHistoryProvider.CallType.VOICEMAIL.name().equals(binding.getEntry().getType().name()) &&
                !CommunicationHistoryProvider.CallType.RECORDING.name().equals(binding.getEntry().getType().name())) {
            actionListener.onItemCall(binding.getEntry());
        }else{
            if (adapter.getAudioPlayerManager() != null) {
                // -1 means no row is selected. The old selected row is rebound first so it loses
                // its media bar, then the new selection is set, rebound, scrolled to and handed to
                // the manager.
                if(adapter.getAudioPlayerManager().getSelectedPosition() > -1) adapter.notifyItemChanged(adapter.getAudioPlayerManager().getSelectedPosition());

                adapter.getAudioPlayerManager().setSelectedPosition(getAdapterPosition());
                adapter.notifyItemChanged(adapter.getAudioPlayerManager().getSelectedPosition());
                adapter.getRecyclerView().smoothScrollToPosition(adapter.getAudioPlayerManager().getSelectedPosition());
                Logger2.debug("**route", "Item click in COMhis : audioRouteButton " + binding.audioRouteButton.hashCode());
                adapter.getAudioPlayerManager().onItemViewClick(binding.playerLayout, binding.audioRouteButton);
            }
        }
    }

    /**
     * One shared Intent with action "context_menu" and the entry's bundle is attached to the call,
     * chat, details, add and delete items; each item is added only when its condition on the entry
     * holds, except delete, which is always added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contexMenuInfo) {
        Intent intent = new Intent("context_menu");
        intent.putExtras(binding.getEntry().toBundle());
        String genDescription = binding.getEntry().getDisplayName();
        // The header is left unset for an empty name or the literal "Unknown".
        if (!TextUtils.isEmpty(genDescription) && !TextUtils.equals("Unknown", genDescription)) {
            menu.setHeaderTitle(genDescription);
        }
        if (!TextUtils.isEmpty(binding.getEntry().getNumber())) {
            MenuItem itemCall = menu.add(ContextMenu.NONE, 101, 0, R.string.context_menu_call);
            itemCall.setIntent(intent);
        }

        // With a number, the transfer item uses a "blindTransfer" intent while a call is in
        // progress, and otherwise an ACTION_CALL intent with an attended transfer URI; without a
        // number it gets a "transfer" intent carrying only the id.
        if (CallTransferManager.isTransferAvailable()) {
            MenuItem transfer = menu.add(ContextMenu.NONE, 107,
                    1, R.string.transfer);

            if (binding.getEntry().getNumber() != null) {

                Intent transferIntent;
                if (CallManager.getInstance().getCurrentCall() != null) {
                    transferIntent = new Intent("blindTransfer");
                } else {
                    Uri transferUri = CallTransfer.buildTransferUri(binding.getEntry().getNumber(), AppSettings.TransferType.ATTENDED_TRANSFER);
                    transferIntent = new Intent(Intent.ACTION_CALL, transferUri);
                }
                transferIntent.putExtra("contact.id", binding.getEntry().getId());
                transferIntent.putExtra("prefNumber", binding.getEntry().getNumber());
                transferIntent.putExtra("name", binding.getEntry().getDisplayName());
                transfer.setIntent(transferIntent);
            } else {
                Intent transferIntent = new Intent("transfer");
                transferIntent.putExtra("contact.id", binding.getEntry().getId());
                transfer.setIntent(transferIntent);
            }
        }

        // Chat needs a contact id, chat enabled (null counts as false) or chat available, and the
        // "menu_chats" menu item visible in the menu settings.
        if (!TextUtils.isEmpty(binding.getEntry().getContactId()) &&
                ((binding.getEntry().getChatEnabled() != null && binding.getEntry().getChatEnabled()) || binding.getEntry().isChatAvailable()) &&
                MenuSettingsLoader.getInstance().isMenuItemVisible("menu_chats", context)) {
            MenuItem itemChat = menu.add(1, 102, 0, R.string.context_menu_im);
            itemChat.setIntent(intent);
        }
        if (!TextUtils.isEmpty(binding.getEntry().getContactId())) {
            MenuItem info = menu.add(1, 104, 0, R.string.details_title);
            info.setIntent(intent);
        }
        // Only entries with a number but no contact id can be added to contacts, and the intent
        // marks the new contact type as FAVORITE.
        if (TextUtils.isEmpty(binding.getEntry().getContactId()) && !TextUtils.isEmpty(binding.getEntry().getNumber())) {
            MenuItem addToContacts = menu.add(1, 106, 0, R.string.context_menu_add);
            intent.putExtra("private_contact_type", AddLocalContactDialog.ContactType.FAVORITE.name());
            addToContacts.setIntent(intent);
        }


        // The position is read when the menu is built.
        MenuItem delete = menu.add(3, 105, 0, R.string.delete_ok_button);
        intent.putExtra("position",getAdapterPosition());
        delete.setIntent(intent);

    }

    private void startCall(CommunicationEntry comEntry, View view) {
        // Places the call through CallManager2 with the entry's number and contact id.
        CallManager2.getInstance().placeCall(comEntry.getNumber(), context, comEntry.getContactId(), null);

    }


    private void onAudioRouteClick(View view) {
        // Delegates to the shared audio route view model, which gets the clicked ImageView.
        audioRouteViewModel.onAudioButtonClick(context, (ImageView) view);
    }

    /**
     * Does the same as a row click outside voicemail mode.
     */
    private void openDetails(View view) {
        actionListener.onItemCall(binding.getEntry());
    }


    /**
     * call() gathers the contact name and lookup key for one number, and onResult applies them to
     * the row only if it still shows that number, so a result for a recycled row is dropped.
     */
    private class LookupContactTask extends BackgroundTask<String[]> {
        private String phoneNumber;

        public LookupContactTask(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        private String[] lookupContact(Context context, String phoneNumber) {
            // The number is URI-encoded before being appended to the PhoneLookup filter URI, and
            // only the first matching contact is used.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = context.getContentResolver().query(contactUri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);

            String contactName = null;
            String contactLookupKey = null;
            if (cursor != null && cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                contactLookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            }
            // The cursor is closed whether or not it had a row; with no match or a null cursor,
            // both array slots stay null.
            if (cursor != null) {
                cursor.close();
            }

            return new String[]{contactName, contactLookupKey};
        }

        @Override
        public String[] call() throws Exception {
            String[] name;
            // Without contacts permission the result is a one-element array holding the number, so
            // onResult's length check skips the lookup key.
            if (PermissionManager.getInstance().hasContactsPermissions(context)) {
                name = lookupContact(context, phoneNumber);
            } else {
                name = new String[]{phoneNumber};
            }
            // Worked example: for "5551234" with no match, lookupContact returns {null, null}, and
            // this makes it {"5551234", null}.
            if (name[0] == null) {
                // if there isn't a name for this number, set it to the number itself
                name[0] = phoneNumber;
            }
            return name;
        }

        @Override
        public void onResult(String[] result) {
            // Guards against a holder rebound to a different entry while the task was pending.
            if (binding.nameText.getText().equals(phoneNumber)) {
                String displayName = result[0];
                binding.nameText.setText(displayName);
                binding.nameText.setVisibility(View.VISIBLE);
                // The number line is filled only when a real name replaced the number; otherwise
                // it stays empty as bind left it.
                if (!TextUtils.equals(displayName, phoneNumber)) {
                    binding.numberText.setText(phoneNumber);
                }

                // Skipped for the one-element result built without contacts permission.
                if (result.length > 1) {
                    binding.getEntry().setLookupKey(result[1]);
                }
            }

        }
    }

    /**
     * Places a call to the entry that is bound when the button is tapped.
     */
    public class CallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Logger2.info("binding.secondActionButton", "Call " + binding.getEntry().getDisplayName());
            CallManager2.getInstance().placeCall(binding.getEntry().getNumber(), context, binding.getEntry().getContactId(), null);
        }
    }

    /**
     * With voicemail download off, a voicemail with a callback URL opens the callback activity;
     * with it on, the voicemail streams through the shared player. In both cases an unlistened
     * entry is marked as played, even when neither URL is present.
     */
    public class VoicemailClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ImageView button = binding.secondActionButton;
            binding.audioRouteButton.setImageDrawable(adapter.getAudioPlayerManager().getAudioRouteDrawable());
            if(!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDownloadVoiceMail,false))
            {
                if (!TextUtils.isEmpty(binding.getEntry().getCallbackUrl())) {
                    Intent intent = new Intent(context, VoiceMailCallbackActivity.class);
                    intent.putExtra("contact.id", binding.getEntry().getContactId());
                    intent.putExtra("number", binding.getEntry().getNumber());
                    intent.putExtra("callbackUrl", binding.getEntry().getCallbackUrl());
                    intent.putExtra("displayname", binding.getEntry().getDisplayName());
                    ((Activity) context).startActivityForResult(intent, 2000);
                }
            }else
            {
                if (!TextUtils.isEmpty(binding.getEntry().getStreamUrl())) {
                    // The stream URI appends the stored Ticket setting as the t query parameter.
                    Uri streamUri = Uri.parse(binding.getEntry().getStreamUrl() + "?t=" + AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""));

                    // Finds the media bar through the button's grandparent, which depends on the
                    // row layout's nesting.
                    View mediaBar = ((View) view.getParent().getParent()).findViewById(R.id.media_bar);
                    // The same entry is already loaded: when paused, the selection moves here, the
                    // previous bar is hidden and this bar is bound; then playback toggles, and the
                    // screen is kept on only while playing.
                    if(adapter.getAudioPlayerManager().getStreamId().equals(binding.getEntry().getId())){
                        if (!adapter.getAudioPlayerManager().isPlaying()){
                            adapter.getAudioPlayerManager().setSelectedPosition(getAdapterPosition());
                            if(adapter.getAudioPlayerManager().getMediaBar()!=null) {
                                adapter.getAudioPlayerManager().getMediaBar().setVisibility(View.GONE);
                            }
                            mediaBar.setVisibility(View.VISIBLE);
                            Logger2.debug("**route", "VoiceMailClick : audioRouteButton " + binding.audioRouteButton.hashCode());
                            adapter.getAudioPlayerManager().updateMediaBar(button, mediaBar, binding.audioRouteButton);
                        }
                        // Read before togglePlayPause, which flips isPlaying.
                        boolean resuming = !adapter.getAudioPlayerManager().isPlaying();
                        adapter.getAudioPlayerManager().togglePlayPause();
                        if (resuming) {
                            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }else{
                        // A new entry: selection and stream id are set before notifyItemChanged,
                        // so this row's rebind matches both in bind and shows its media bar, while
                        // the old selected row rebinds without its own.
                        playbackController.onBundleChanged(null);
                        if(adapter.getAudioPlayerManager().getSelectedPosition() > -1) adapter.notifyItemChanged(adapter.getAudioPlayerManager().getSelectedPosition());

                        adapter.getAudioPlayerManager().setSelectedPosition(getAdapterPosition());
                        Logger2.debug("expand","=======Current index "+adapter.getAudioPlayerManager().getSelectedPosition());
                        adapter.getAudioPlayerManager().setStreamId(binding.getEntry().getId());
                        adapter.notifyItemChanged(adapter.getAudioPlayerManager().getSelectedPosition());
                        adapter.getRecyclerView().smoothScrollToPosition(adapter.getAudioPlayerManager().getSelectedPosition());
                        Logger2.debug("**route", "VoiceMailClick Stream : audioRouteButton " + binding.audioRouteButton.hashCode());
                        adapter.getAudioPlayerManager().startStream(streamUri, binding.getEntry().getId(), button, mediaBar, context, R.drawable.ic_content_play, R.drawable.ic_content_pause, binding.audioRouteButton);
                        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            }
            if (!binding.getEntry().isListened()) {
                HistoryActions.markAsPlayed(context, binding.getEntry().getId());
            }
        }
    }

    /**
     * Follows the voicemail streaming flow, but has no callback branch, calls onBundleReady
     * instead of onBundleChanged, and marks playback started only when a stream URL exists.
     */
    public class RecordingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ImageView button = binding.secondActionButton;
            binding.audioRouteButton.setImageDrawable(adapter.getAudioPlayerManager().getAudioRouteDrawable());
            if (!TextUtils.isEmpty(binding.getEntry().getStreamUrl())) {
                Uri streamUri = Uri.parse(binding.getEntry().getStreamUrl() + "?t=" + AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, ""));

                View mediaBar = ((View) view.getParent().getParent()).findViewById(R.id.media_bar);
                if(adapter.getAudioPlayerManager().getStreamId().equals(binding.getEntry().getId())){
                    if (!adapter.getAudioPlayerManager().isPlaying()){
                        adapter.getAudioPlayerManager().setSelectedPosition(getAdapterPosition());
                        if(adapter.getAudioPlayerManager().getMediaBar()!=null) {
                            adapter.getAudioPlayerManager().getMediaBar().setVisibility(View.GONE);
                        }
                        mediaBar.setVisibility(View.VISIBLE);
                        Logger2.debug("**route", "RecordingClick : audioRouteButton " + binding.audioRouteButton.hashCode());
                        adapter.getAudioPlayerManager().updateMediaBar(button, mediaBar, binding.audioRouteButton);
                    }
                    // Read before togglePlayPause, which flips isPlaying.
                    boolean resuming = !adapter.getAudioPlayerManager().isPlaying();
                    adapter.getAudioPlayerManager().togglePlayPause();
                    if (resuming) {
                        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }else{
                    // A new recording: the old selected row is rebound, then selection and stream
                    // id move here before this row is rebound and streaming starts.
                    playbackController.onBundleReady(null);

                    if(adapter.getAudioPlayerManager().getSelectedPosition() > -1) adapter.notifyItemChanged(adapter.getAudioPlayerManager().getSelectedPosition());

                    adapter.getAudioPlayerManager().setSelectedPosition(getAdapterPosition());
                    adapter.getAudioPlayerManager().setStreamId(binding.getEntry().getId());
                    adapter.notifyItemChanged(adapter.getAudioPlayerManager().getSelectedPosition());
                    Logger2.debug("**route", "RecordingClick Stream : audioRouteButton " + binding.audioRouteButton.hashCode());
                    adapter.getAudioPlayerManager().startStream(streamUri, binding.getEntry().getId(), button, mediaBar, context, R.drawable.ic_content_play, R.drawable.ic_content_pause, binding.audioRouteButton);
                    adapter.getRecyclerView().smoothScrollToPosition(adapter.getAudioPlayerManager().getSelectedPosition());
                    ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (!binding.getEntry().isListened()) {
                    HistoryActions.markPlaybackStarted(context, binding.getEntry().getId());
                }
            }
        }
    }

    /**
     * Fax rows get this listener, which only logs the entry's display name.
     */
    public class InfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Logger2.info("binding.secondActionButton", "Voicemail " + binding.getEntry().getDisplayName());

        }
    }

}
