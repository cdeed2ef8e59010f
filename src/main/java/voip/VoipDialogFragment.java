/*
 * Shows up to two VoIP calls as cards (callOne and callTwo) in a dialog and keeps them in step
 * with engine callbacks for call state, lifecycle, conference and quality events. onCreate
 * registers the fragment with the call service and onDestroy unregisters it, while onCreateView
 * builds the binding and the three view models and then replays the manager's sorted calls through
 * addCall. The first call fills card one; a call with a different id fills card two, and card one
 * switches to a compact side-by-side layout. When card one's call ends, card two's call moves onto
 * card one. callViewModel holds the bound call, transferModel holds the selected call id and the
 * call limit, and audio device changes reach the UI only between onResume and onPause.
 */
package voip;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.ArcMotion;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.Observable;

import app.contacts.ContactInfoLoader;
import app.contacts.ContactLoader;
import app.databinding.VoipBinding;
import app.rooms.CallPartiesAdapter;
import app.ui.UiUtils;

import io.reactivex.schedulers.Schedulers;
import interpolators.EnterInterpolator;
import interpolators.ExitInterpolator;
import logging.Logger2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import navigation.HistoryActions;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import com.evrizo.engine.sdk.AudioController;
import com.evrizo.engine.sdk.Call;
import com.evrizo.engine.sdk.CallConferenceListener;
import com.evrizo.engine.sdk.CallLifecycleListener;
import com.evrizo.engine.sdk.CallParty;
import com.evrizo.engine.sdk.CallStateListener;
import com.evrizo.engine.sdk.DefaultDtmfToneGenerator;
import com.evrizo.engine.sdk.audiohandling.AppRTCAudioManager;
import com.evrizo.engine.sdk.audiohandling.AudioManagerEvents;
import com.evrizo.mobile.android.BluetoothPermissionRequester;
import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class VoipDialogFragment extends ProximityDialog implements CallLifecycleListener, CallStateListener, CallConferenceListener, CallActionListener, VoipUiListener {
    /**
     * Holds the fragment that getInstance returns; onDestroy clears it so the next getInstance
     * call builds a new fragment.
     */
    private static VoipDialogFragment instance;
    /**
     * Passed to a host that implements HostCallback when the call view model reports the matching
     * property change. Nothing in this class assigns it, so it stays 1 unless other code changes
     * it.
     */
    public static int resultCode = 1;

    private final String logTag = VoipDialogFragment.class.getSimpleName();
    /**
     * Set in onCreateView. Which call sits on which card is recorded only by the calls stored on
     * its callOne and callTwo sub-bindings, and every card helper reads them from there.
     */
    private VoipBinding binding;
    /**
     * Holds the bound current call. The avatar callbacks compare against its id before caching a
     * notification avatar, and its property changes drive the dialpad, dismissal and DTMF display.
     */
    private CallViewModel callViewModel;
    /**
     * Tracks the selected call id and whether the call limit is reached; updateCallHighlight and
     * refreshConferenceState style the cards from its selection.
     */
    private CallTransferModel transferModel;
    /**
     * Supplies the label and drawable for the audio button; its menu is dismissed when the last
     * call ends.
     */
    private AudioRouteViewModel audioRouteModel;
    /**
     * Created lazily and at most once by requestBluetoothPermission, then reused on later
     * requests.
     */
    private BluetoothPermissionRequester bluetoothPermissionRequester;

    /**
     * The framework recreates fragments through this no-argument constructor, so all setup happens
     * in the lifecycle methods.
     */
    public VoipDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Fills the conference participant list with an adapter over the header and footer wrapped
     * parties, shows the conference container and hides the normal controls. Card one is used when
     * its call is a conference; in every other case card two is used, so card one must hold a
     * call. The animate flag is handed to the adapter unchanged. requireContext throws
     * IllegalStateException when the fragment is not attached, and the catch only logs it so that
     * a late callback does not crash.
     */
    private void setConferenceSpinner(boolean animate) {
        try {
            if (binding.callOne.getCall().isConference()) {
                // The cast requires getParticipants to return an ArrayList; any other List type
                // would throw ClassCastException here, and that exception is not caught below.
                ArrayList<CallParty> callParties = buildParticipantList((ArrayList<CallParty>) binding.callOne.getCall().getParticipants());
                CallPartiesAdapter callPartiesAdapter = new CallPartiesAdapter(requireContext(), callParties, animate, binding.callOne.getCall(), callViewModel, this);
                binding.callOne.conferenceLayout.participantList.setAdapter(callPartiesAdapter);

                // Updating UI according to Selected Adapter
                Logger2.info(logTag, "VoipDialogFragment setConferenceSpinner : CallOne");
                binding.callOne.conferenceLayout.conferenceContainer.setVisibility(View.VISIBLE);
                binding.callOne.callControls.setVisibility(View.GONE);
                // Setting a listener makes the state text clickable and replaces any listener that
                // was set on it earlier.
                binding.callOne.callStateText.setOnClickListener(v -> {
                    // Do Nothing currently.
                });
            } else {
                ArrayList<CallParty> callParties = buildParticipantList((ArrayList<CallParty>) binding.callTwo.getCall().getParticipants());
                CallPartiesAdapter callPartiesAdapter = new CallPartiesAdapter(requireContext(), callParties, animate, binding.callTwo.getCall(), callViewModel, this);
                binding.callTwo.conferenceLayout.participantList.setAdapter(callPartiesAdapter);

                // Updating UI according to Selected Adapter
                Logger2.info(logTag, "VoipDialogFragment setConferenceSpinner : CallTwo");
                binding.callTwo.conferenceLayout.conferenceContainer.setVisibility(View.VISIBLE);
                binding.callTwo.callControls.setVisibility(View.GONE);
                binding.callTwo.callStateText.setOnClickListener(v -> {
                    // Do Nothing currently.
                });
            }

        } catch (IllegalStateException e) {
            Logger2.info(logTag, "IllegalStateException because requireContext() return it while creating Adhoc Conf Adapter");
        }
    }

    /**
     * Returns a new list with a sentinel party named "Header" at the front and one named "Footer"
     * at the end. For example, three parties give five entries (header, p1, p2, p3, footer), and
     * an empty input gives two. The input list is not changed.
     */
    public ArrayList<CallParty> buildParticipantList(ArrayList<CallParty> parties) {
        ArrayList<CallParty> participants = new ArrayList<>();
        CallParty header = new CallParty("Header", null, null, null);
        CallParty footer = new CallParty("Footer", null, null, null);
        participants.add(header);
        participants.addAll(parties);
        participants.add(footer);
        return participants;
    }

    /**
     * Loads the photo for the remote party id on an io thread and delivers it on the main thread.
     * An empty id, or a failed load, falls back to loadAvatarByName. A null call or null view
     * returns at once and leaves the image as it is.
     */
    private void loadAvatar(Call call, final ImageView imageView) {
        if (call == null || imageView == null) {
            return;
        }

        final String remotePartyId = call.getRemotePartyId();
        if (!TextUtils.isEmpty(remotePartyId)) {
            ContactInfoLoader.loadPhoto(EvrizoApplication.getInstance(), remotePartyId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Bitmap response) {
                            // The circular avatar is cached for notifications only when this call
                            // is the view model's current call, and an empty id on either side
                            // never matches. The call avatar is refreshed only when cacheAvatar
                            // returns true.
                            String current = callViewModel.getCurrentCall() != null ? callViewModel.getCurrentCall().getUniqueId() : "";
                            String callId = call.getUniqueId();
                            boolean equal = !TextUtils.isEmpty(current) && !TextUtils.isEmpty(callId) && current.equals(callId);
                            if (equal && NotificationHandler.getInstance(EvrizoApplication.getInstance()).cacheAvatar(call.getUniqueId(), UiUtils.toCircleBitmap(response))) {
                                EvrizoApplication.getInstance().getAppCore().showCallNotification(call);
                            }
                            // The bitmap is shown on the view even when the call is not the
                            // current one; only the notification cache depends on the id check
                            // above.
                            imageView.setImageBitmap(response);
                            imageView.invalidate();
                            imageView.postInvalidate();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the view is reset to the default large avatar and any
                            // cached notification avatar for this call is removed. The name-based
                            // lookup then runs, and it starts only when the display name is
                            // non-empty, so with no name the default avatar stays.
                            if (imageView.getContext() != null) {
                                imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_voip_avatar_large_b));
                                NotificationHandler.getInstance(EvrizoApplication.getInstance()).removeAvatar(call.getUniqueId());
                                imageView.invalidate();
                                imageView.postInvalidate();
                            }
                            loadAvatarByName(call, imageView);

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            loadAvatarByName(call, imageView);
        }
    }

    /**
     * Gives the card the inactive text and indicator colour and clears its background, but keeps
     * full opacity. styleCallCard(false, ...) differs in that it also drops the alpha to 0.5. Used
     * on card one below the call limit and after a call ends.
     */
    private void dimCallCard(ViewGroup callCard) {
        int color = ContextCompat.getColor(EvrizoApplication.getInstance(), R.color.voip_multicall_inactive_text_color);
        callCard.setAlpha(1.0f);
        callCard.setBackgroundResource(0);
        ((TextView) callCard.findViewById(R.id.voip_remote_name)).setTextColor(color);
        ((TextView) callCard.findViewById(R.id.voip_call_state)).setTextColor(color);
        ((TextView) callCard.findViewById(R.id.call_chronometer)).setTextColor(color);
        ((ImageView) callCard.findViewById(R.id.call_quality_indicator_view)).setColorFilter(color);

    }

    /**
     * Starts the chronometer for a call and formats its text from call.getDuration() on every
     * tick. A null call leaves the chronometer stopped. Examples: 75 seconds shows "01:15", and
     * 3725 seconds, being at least 3600, switches to "H:mm:ss" and shows "1:02:05".
     */
    private void startCallTimer(final Call call, final Chronometer chronometer) {
        if (call != null) {
            // The tick listener overwrites the text on every tick, so what the user sees follows
            // call.getDuration rather than this base.
            chronometer.setBase(call.getDuration() * 1000L);
            chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    long hours = TimeUnit.HOURS.toSeconds(1);
                    long elapsedSecond = call.getDuration();
                    String pattern = "mm:ss";
                    if (elapsedSecond >= hours) {
                        pattern = "H:mm:ss";
                    }
                    SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
                    // The elapsed milliseconds are formatted as an instant after the epoch, so UTC
                    // is needed to keep the zone offset out of the result. In a +05:30 zone, 75
                    // seconds would otherwise show as "31:15".
                    formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
                    chronometer.setText(formatter.format(elapsedSecond * 1000));
                }
            });
            chronometer.start();
        }
    }

    /**
     * Handles Ringing and incoming Connecting or Idle states. Unless the call is already on card
     * one, card one is compacted, the cards are laid out side by side, card two is shown with this
     * call's avatar, and card two's call is selected for highlighting.
     */
    private void showIncomingCall(Call call) {
        // The view model is rebound even when the call is already on card one and the method
        // returns.
        callViewModel.bindCall(call);
        if (binding.callOne.getCall() != null && call.getUniqueId().equals(binding.callOne.getCall().getUniqueId())) {
            return;
        }

        // Card one must shrink before card two appears, because the two-card layout places both
        // frames in the same container.
        resetCallOneCard();
        // Update Placement of card as 2 Cards will be visible
        showTwoCardLayout();
        binding.callTwo.cardRoot.setVisibility(View.VISIBLE);
        loadAvatar(call, binding.callTwo.avatar);
        transferModel.selectCall(binding.callTwo.getCall());
        updateCallHighlight();
    }

    /**
     * Handles outgoing Calling, CallingWithEarlyMedia, Connecting and Idle states. It returns
     * early when the manager already has a call with this id, or when the call is on a full pair
     * of cards whose other call is pre-connected. Otherwise it binds the call and centres the
     * cards. A call that is not on card one gets card two's avatar, selection and highlight; a
     * call already on card one only reloads card one's avatar.
     */
    private void showOutgoingCall(Call call) {
        createWakeLock();
        if (CallManager.getInstance().hasCallWithId(call.getUniqueId()) || canSwapCall(call)) {
            return;
        }
        callViewModel.bindCall(call);
        centerCallCards();
        if (binding.callOne.getCall() == null || !call.getUniqueId().equals(binding.callOne.getCall().getUniqueId())) {
            resetCallOneCard();
            binding.callTwo.cardRoot.setVisibility(View.VISIBLE);
            loadAvatar(call, binding.callTwo.avatar);
            transferModel.selectCall(binding.callTwo.getCall());
            updateCallHighlight();
        } else {
            loadAvatar(call, binding.callOne.avatar);
        }
    }

    /**
     * Slides and fades the dialpad in (show) or out over 400 and 200 ms, and fades the controller
     * the opposite way, while a pop-in or pop-out view animation plays on the dialpad container.
     * beginDelayedTransition animates only the changes made after it in the same frame, so callers
     * change the visibility afterwards, for example through binding.refresh.
     */
    private void animateDialpad(boolean show) {
        Slide slideDialpad = new Slide();
        slideDialpad.setDuration(400);
        slideDialpad.setInterpolator(show ? new EnterInterpolator() : new ExitInterpolator());
        slideDialpad.addTarget(com.belrazo.sdk.R.id.dialpad);

        Fade fadeIn = new Fade(show ? Fade.MODE_IN : Fade.MODE_OUT);
        fadeIn.setDuration(200);
        fadeIn.addTarget(com.belrazo.sdk.R.id.dialpad);

        Fade fadeOut = new Fade(show ? Fade.MODE_OUT : Fade.MODE_IN);
        fadeOut.setDuration(200);
        fadeOut.addTarget(R.id.controller);

        TransitionSet transition = new TransitionSet();
        transition.addTransition(slideDialpad).addTransition(fadeIn).addTransition(fadeOut);

        // Begin the transition by changing properties on the end scene
        TransitionManager.beginDelayedTransition((ViewGroup) binding.getRoot(), transition);

        if (show) {
            Animation animation = AnimationUtils.loadAnimation(EvrizoApplication.getInstance(), R.anim.popin);
            binding.cardLayout.dialpadContainer.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(EvrizoApplication.getInstance(), R.anim.popout);
            binding.cardLayout.dialpadContainer.startAnimation(animation);
        }
    }

    /**
     * Runs a transition that plays its parts together: 200 ms bounds changes for the answer and
     * hangup buttons and the remote name, a 300 ms arc path for the photo and a 400 ms fade on the
     * controller. It then centres both card frames horizontally, which is the change the
     * transition animates, along with any layout changes the caller makes right afterwards in the
     * same frame.
     */
    private void animateCallOneLayout() {
        ChangeBounds buttonBounds = new ChangeBounds();
        buttonBounds.setDuration(200);
        buttonBounds.addTarget(R.id.answer_button);
        buttonBounds.addTarget(R.id.hangup_button);
        buttonBounds.addTarget(R.id.voip_remote_name);

        ChangeBounds buttonFrameBounds = new ChangeBounds();
        buttonFrameBounds.setPathMotion(new ArcMotion());
        buttonFrameBounds.setDuration(300);
        buttonFrameBounds.addTarget(R.id.photo);

        Fade fadeIn = new Fade(Fade.IN);
        fadeIn.setDuration(400);
        fadeIn.addTarget(R.id.controller);

        Fade fadeOut = new Fade(Fade.IN);
        fadeOut.setDuration(500);
        fadeOut.addTarget(R.id.transparent_background_view);

        TransitionSet transition = new TransitionSet();
        transition.setOrdering(TransitionSet.ORDERING_TOGETHER);
        transition.addTransition(buttonBounds).addTransition(buttonFrameBounds).addTransition(fadeIn);

        // Begin the transition by changing properties on the end scene
        TransitionManager.beginDelayedTransition((ViewGroup) binding.getRoot(), transition);

        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) binding.cardLayout.callOneFrame.getLayoutParams();
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        binding.cardLayout.callOneFrame.setLayoutParams(frameLayoutParams);

        FrameLayout.LayoutParams secondFrameLayoutParams = (FrameLayout.LayoutParams) binding.cardLayout.callTwoFrame.getLayoutParams();
        secondFrameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        binding.cardLayout.callTwoFrame.setLayoutParams(secondFrameLayoutParams);

        Logger2.info(logTag, "setConferenceSpinner -> end: from transition  updateCallOneUI");
    }

    /**
     * Switches card one to its compact form: an 80dp avatar at the top-start, details pushed right
     * by 80 + 12 = 92dp, and the name start-aligned at 20sp. On a density of 2.0 the avatar
     * becomes 160 px square and the details margin 184 px.
     */
    private void applyCallOneLayout() {
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) binding.callOne.avatar.getLayoutParams();
        frameLayoutParams.gravity = Gravity.TOP | Gravity.START;
        frameLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, EvrizoApplication.getInstance().getResources().getDisplayMetrics());
        frameLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, EvrizoApplication.getInstance().getResources().getDisplayMetrics());
        binding.callOne.avatar.setLayoutParams(frameLayoutParams);

        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) binding.callOne.callDetails.getLayoutParams();
        frameParams.gravity = Gravity.START;
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, EvrizoApplication.getInstance().getResources().getDisplayMetrics());
        frameParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, EvrizoApplication.getInstance().getResources().getDisplayMetrics()) + width;
        binding.callOne.callDetails.setLayoutParams(frameParams);

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) binding.callOne.remoteName.getLayoutParams();
        relativeLayoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        binding.callOne.remoteName.setGravity(Gravity.START);
        binding.callOne.callStateText.setGravity(Gravity.START);
        binding.callOne.remoteName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        binding.callOne.remoteName.setLayoutParams(relativeLayoutParams);
    }

    private void refreshConferenceState() {
        // At the call limit with a selected id, the spinner is rebuilt with animation only if the
        // selected id is on one of the cards; otherwise nothing changes. Below the limit, or with
        // no selected id, it is rebuilt without animation. Card one must hold a call.
        if (transferModel.isCallLimitReached() && !TextUtils.isEmpty(transferModel.getCurrentCallId())) {
            if (TextUtils.equals(binding.callOne.getCall().getUniqueId(), transferModel.getCurrentCallId()) || binding.callTwo.getCall() != null &&
                    TextUtils.equals(binding.callTwo.getCall().getUniqueId(), transferModel.getCurrentCallId())) {
                setConferenceSpinner(true);
            }
        } else {
            setConferenceSpinner(false);
        }
    }

    /**
     * Takes the button label and background from audioRouteModel. The button is marked selected
     * only when the speaker is chosen and no Bluetooth device is available. For example,
     * {SPEAKER_PHONE, EARPIECE} with the speaker selected marks it selected, while adding
     * BLUETOOTH to the set clears it even though the speaker stays selected.
     */
    private void updateAudioDeviceUi(Set<AppRTCAudioManager.AudioDevice> audioDevices, AppRTCAudioManager.AudioDevice selectedDevice) {
        Logger2.info(logTag, "Updating Audio Device in the UI : " + audioDevices + " -> Selected : " + selectedDevice);
        binding.audioControls.audioLabel.setText(audioRouteModel.getAudioLabel(getActivity(), audioDevices, selectedDevice));
        binding.audioControls.audioButton.setBackground(audioRouteModel.getAudioDrawable(getActivity(), audioDevices, selectedDevice));

        if (selectedDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE && !audioDevices.contains(AppRTCAudioManager.AudioDevice.BLUETOOTH)) {
            binding.audioControls.audioButton.setSelected(true);
        } else {
            binding.audioControls.audioButton.setSelected(false);
        }
    }

    /**
     * Centres both card frames at once with no transition, which undoes the END and START gravity
     * that showTwoCardLayout sets.
     */
    private void centerCallCards() {
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) binding.cardLayout.callOneFrame.getLayoutParams();
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        binding.cardLayout.callOneFrame.setLayoutParams(frameLayoutParams);

        FrameLayout.LayoutParams secondFrameLayoutParams = (FrameLayout.LayoutParams) binding.cardLayout.callTwoFrame.getLayoutParams();
        secondFrameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        binding.cardLayout.callTwoFrame.setLayoutParams(secondFrameLayoutParams);
    }

    /**
     * Puts a call on the first free card. Card one is used when it is empty. A call with a
     * different id goes to card two and compacts card one, and a call whose id is already on card
     * one changes no card. Conference calls build the participant list instead of loading an
     * avatar. Every path ends by passing a state to onCallStateChanged, which drives the timer,
     * layout and binding.
     */
    private void addCall(Call call, boolean isInCall) {
        if (binding.callOne.getCall() == null) {
            Logger2.info(logTag, "added 1st call -> start: " + call.getUniqueId());
            // Only calls created live bind the view model here; calls replayed from onCreateView
            // are bound through the state handling.
            if (isInCall) {
                callViewModel.bindCall(call);
            }
            binding.callOne.setCall(call);
            if (call.isConference()) {
                refreshConferenceState();
            } else {
                loadAvatar(call, binding.callOne.avatar);
                binding.callOne.cardRoot.setVisibility(View.VISIBLE);
                if (CallManager.getInstance().isCallLive(call)) {
                    showCallOneUi();
                }
            }
            Logger2.info(logTag, "added 1st call -> end: " + call.getUniqueId());
        } else {
            Logger2.info(logTag, "added first call else : " + call.getUniqueId());
            if (!binding.callOne.getCall().getUniqueId().equals(call.getUniqueId())) {
                Logger2.info(logTag, "added 2nd call -> start: " + call.getUniqueId());
                resetCallOneCard();
                binding.callTwo.setCall(call);
                if (call.isConference()) {
                    refreshConferenceState();
                } else {
                    loadAvatar(call, binding.callTwo.avatar);
                    binding.callTwo.cardRoot.setVisibility(View.VISIBLE);
                    binding.callTwo.callControls.setVisibility(View.VISIBLE);
                    binding.callTwo.conferenceLayout.conferenceContainer.setVisibility(View.GONE);
                    highlightActiveCall();
                }
                Logger2.info(logTag, "added 2nd call -> end: " + call.getUniqueId());
            }
        }
        // A call that the manager holds but does not count as live is handled as Connected; in
        // every other case the call's own current state is used.
        if (CallManager.getInstance().hasCallWithId(call.getUniqueId()) && !CallManager.getInstance().isCallLive(call)) {
            onCallStateChanged(call, Call.CallStates.Connected);
        } else {
            onCallStateChanged(call, call.getCallState());
        }
    }

    /**
     * Compacts card one and sets its controls and root to wrap content so that the card shrinks to
     * its new contents. Every path that puts a call onto card two runs this first.
     */
    private void resetCallOneCard() {
        applyCallOneLayout();
        RelativeLayout.LayoutParams cardlayoutParams = (RelativeLayout.LayoutParams) binding.callOne.cardRoot.getLayoutParams();
        LinearLayout.LayoutParams callControlParams = (LinearLayout.LayoutParams) binding.callOne.callControls.getLayoutParams();
        callControlParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        cardlayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        binding.callOne.callControls.setLayoutParams(callControlParams);
        binding.callOne.cardRoot.setLayoutParams(cardlayoutParams);
    }

    /**
     * Below the call limit it only dims card one. At the limit it takes the primary call, or the
     * current call when there is no primary call, and selects and restyles whichever card holds
     * it; if neither card holds that id, nothing changes. With no active call at all but a
     * non-empty sorted call list, card one's call is selected.
     */
    private void highlightActiveCall() {
        Logger2.info(logTag, " Highlighting Active Call.");
        if (!CallManager.getInstance().isCallLimitReached()) {
            dimCallCard(binding.callOne.cardRoot);
        } else {
            Call activeCall = CallManager.getInstance().getPrimaryCall();
            if (activeCall == null) {
                activeCall = CallManager.getInstance().getCurrentCall();
            }

            if (activeCall != null) {
                Logger2.info(logTag, " Highlighting Active Call id : " + activeCall.getUniqueId());
                if (binding.callOne.getCall() != null && TextUtils.equals(activeCall.getUniqueId(), binding.callOne.getCall().getUniqueId())) {
                    transferModel.selectCall(binding.callOne.getCall());
                    updateCallHighlight();
                } else if (binding.callTwo.getCall() != null && TextUtils.equals(activeCall.getUniqueId(), binding.callTwo.getCall().getUniqueId())) {
                    transferModel.selectCall(binding.callTwo.getCall());
                    updateCallHighlight();
                }
            } else {
                List<Call> calls = CallManager.getInstance().getSortedCalls();
                if (calls != null && !calls.isEmpty()) {
                    transferModel.selectCall(binding.callOne.getCall());
                    updateCallHighlight();
                }
            }
        }
    }

    // With both cards in use, reports whether the other call is pre-connected
    private boolean canSwapCall(Call call) {
        CallManager manager = CallManager.getInstance();
        if (manager.isCallLimitReached()) {
            Call callOne = binding.callOne.getCall();
            Call callTwo = binding.callTwo.getCall();
            if (callOne.getUniqueId().equals(call.getUniqueId())) {
                return manager.isPreConnected(callTwo);
            } else if (callTwo.getUniqueId().equals(call.getUniqueId())) {
                return manager.isPreConnected(callOne);
            }
        }
        return false;
    }

    /**
     * Looks up a contact photo by the remote display name on an io thread and delivers it on the
     * main thread. With an empty name nothing runs and the view keeps its current image. A loaded
     * photo follows the same notification caching rule as loadAvatar; a failure removes the cached
     * avatar and shows the default image.
     */
    private void loadAvatarByName(final Call call, final ImageView imageView) {
        if (!TextUtils.isEmpty(call.getRemotePartyDisplayName())) {
            ContactLoader contactLoader = new ContactLoader();
            final String remotePartyName = call.getRemotePartyDisplayName();
            contactLoader.loadPhoto(getActivity(), remotePartyName)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Bitmap response) {
                            String current = callViewModel.getCurrentCall() != null ? callViewModel.getCurrentCall().getUniqueId() : "";
                            String callId = call.getUniqueId();
                            boolean equal = !TextUtils.isEmpty(current) && !TextUtils.isEmpty(callId) && current.equals(callId);
                            if (equal && NotificationHandler.getInstance(EvrizoApplication.getInstance()).cacheAvatar(call.getUniqueId(), UiUtils.toCircleBitmap(response))) {
                                EvrizoApplication.getInstance().getAppCore().showCallNotification(call);
                            }
                            imageView.setImageBitmap(response);
                            imageView.invalidate();
                            imageView.postInvalidate();
                        }

                        @Override
                        public void onError(Throwable e) {
                            NotificationHandler.getInstance(EvrizoApplication.getInstance()).removeAvatar(call.getUniqueId());
                            imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), R.drawable.ic_voip_avatar_large_b));
                            imageView.invalidate();
                            imageView.postInvalidate();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Returns the same fragment on every call until onDestroy clears the field; after that a new
     * fragment is created.
     */
    public static VoipDialogFragment getInstance() {
        if (instance == null) {
            instance = new VoipDialogFragment();
        }
        return instance;
    }

    /**
     * Replaces the parties of the matching card's adapter in place with the header and footer
     * wrapped list, then notifies the adapter. Nothing happens when no card holds the call or when
     * that card's list has no adapter yet. The adapter must be a CallPartiesAdapter.
     */
    private void refreshParticipants(Call call) {
        CallPartiesAdapter adapter = null;
        if (binding.callOne.getCall() != null && TextUtils.equals(binding.callOne.getCall().getUniqueId(), call.getUniqueId())) {
            adapter = (CallPartiesAdapter) binding.callOne.conferenceLayout.participantList.getAdapter();
        } else if (binding.callTwo.getCall() != null && TextUtils.equals(binding.callTwo.getCall().getUniqueId(), call.getUniqueId())) {
            adapter = (CallPartiesAdapter) binding.callTwo.conferenceLayout.participantList.getAdapter();
        }

        if (adapter != null) {
            adapter.getParties().clear();
            adapter.getParties().addAll(buildParticipantList((ArrayList<CallParty>) call.getParticipants()));
            adapter.notifyDataSetChanged();
        }
    }

    private void showCallOneUi() {
        // The transition must begin before the compact layout is applied so that
        // applyCallOneLayout's changes in this frame are animated.
        animateCallOneLayout();
        // The view model's holding flag is cleared as part of showing card one's connected layout.
        callViewModel.setHolding(false);
        applyCallOneLayout();
    }

    // Places the two call cards side by side and hides the audio controls
    private void showTwoCardLayout() {
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) binding.cardLayout.callOneFrame.getLayoutParams();
        frameLayoutParams.gravity = Gravity.END;
        binding.cardLayout.callOneFrame.setLayoutParams(frameLayoutParams);

        FrameLayout.LayoutParams secondFrameLayoutParams = (FrameLayout.LayoutParams) binding.cardLayout.callTwoFrame.getLayoutParams();
        secondFrameLayoutParams.gravity = Gravity.START;
        binding.cardLayout.callTwoFrame.setLayoutParams(secondFrameLayoutParams);

        binding.audioControls.getRoot().setVisibility(View.GONE);
        binding.cardLayout.cardContainer.invalidate();
    }

    /**
     * With both cards in use, this gives the selected card the active style and the other card the
     * inactive style.
     */
    private void updateCallHighlight() {
        // Returns without styling unless the call limit is reached with a non-empty selected id.
        // Any id other than card one's is treated as card two's, and card one must hold a call.
        if (!transferModel.isCallLimitReached() || TextUtils.isEmpty(transferModel.getCurrentCallId())) {
            return;
        }

        // These checks guard against an empty card; each flag tells styleCallCard whether it must
        // rebuild that card's participant list.
        boolean callOneConference = binding.callOne.getCall() != null && binding.callOne.getCall().isConference();
        boolean callTwoConference = binding.callTwo.getCall() != null && binding.callTwo.getCall().isConference();
        if (TextUtils.equals(binding.callOne.getCall().getUniqueId(), transferModel.getCurrentCallId())) {
            styleCallCard(true, binding.callOne.cardRoot, callOneConference);
            styleCallCard(false, binding.callTwo.cardRoot, callTwoConference);
        } else {
            styleCallCard(true, binding.callTwo.cardRoot, callTwoConference);
            styleCallCard(false, binding.callOne.cardRoot, callOneConference);
        }
    }

    private void requestBluetoothPermission() {
        if (!EvrizoApplication.getInstance().getAppCore().isVoipEnabled()) {
            // The requester is created only once, from the host activity, and only when VoIP is not
            // enabled and an activity is attached.
            if (getActivity() != null && bluetoothPermissionRequester == null) {
                bluetoothPermissionRequester = new BluetoothPermissionRequester(getActivity().getActivityResultRegistry(), (AppCompatActivity) getActivity(),
                        "voip_callview_without_cs", 1);
            }
            if (bluetoothPermissionRequester != null) {
                // The request runs on every call of this method; the requester is expected to skip
                // it when the permission is already granted.
                bluetoothPermissionRequester.requestPermissionIfNeeded();
            }
        }
    }

    /**
     * Active cards get full opacity, the active background and the active colour; inactive cards
     * get 0.5 alpha, no background and the inactive colour. The same four views are recoloured in
     * both cases. For a conference card the participant list is rebuilt with animate set to the
     * active flag, on the card that setConferenceSpinner picks from card one's call rather than on
     * callCardRoot.
     */
    private void styleCallCard(boolean activeCalls, ViewGroup callCardRoot, boolean isConference) {
        int backgroundResource;
        int color;
        if (activeCalls) {
            callCardRoot.setAlpha(1.0f);
            backgroundResource = R.drawable.active_voip_background;
            color = ContextCompat.getColor(EvrizoApplication.getInstance(), R.color.voip_multicall_active_text_color);
        } else {
            callCardRoot.setAlpha(0.5f);
            backgroundResource = 0;
            color = ContextCompat.getColor(EvrizoApplication.getInstance(), R.color.voip_multicall_inactive_text_color);
        }
        callCardRoot.setBackgroundResource(backgroundResource);
        ((TextView) callCardRoot.findViewById(R.id.voip_remote_name)).setTextColor(color);
        ((TextView) callCardRoot.findViewById(R.id.voip_call_state)).setTextColor(color);
        ((TextView) callCardRoot.findViewById(R.id.call_chronometer)).setTextColor(color);
        ((ImageView) callCardRoot.findViewById(R.id.call_quality_indicator_view)).setColorFilter(color);

        if (isConference) {
            setConferenceSpinner(activeCalls);
        }
    }

    @Override
    public void onConferenceItemClick(Call call) {
        Logger2.info(logTag, " onConferenceItemClick clicked");
        // While the call limit is reached and no connected call is set for transfer, a tap selects
        // this conference call.
        if (transferModel.isCallLimitReached() && !transferModel.hasConnectedCallToTransfer()) {
            transferModel.selectCall(call);
            updateCallHighlight();
        } else if ((!callViewModel.isOnHold(call) && transferModel.isCallLimitReached()) || !transferModel.isCallLimitReached()) {
            if (binding.callOne.getCall().isConference())
                binding.callOne.conferenceLayout.participantList.performClick();
            else
                binding.callTwo.conferenceLayout.participantList.performClick();
        }
    }

    /**
     * A pending call queues ANSWERED with the manager instead of being handled here. The Bluetooth
     * permission request runs for every answer request, pending or not.
     */
    @Override
    public void onCallAnswerRequested(Call call) {
        if (call.isPending()) {
            CallManager.getInstance().queuePendingAction(call, CallManager.PendingCallAction.ANSWERED);
        }
        requestBluetoothPermission();
    }

    /**
     * Sets the call again on the card with the same id so that its bindings read the new
     * capabilities, refreshes the whole binding, and rebuilds the participant list for conference
     * calls.
     */
    @Override
    public void onCallCapabilitiesChanged(Call call) {
        Logger2.info(logTag, "VoipDialogFragment onCallCapabilitiesChanged : " + call.getUniqueId());
        if (binding.callOne.getCall() != null && TextUtils.equals(call.getUniqueId(), binding.callOne.getCall().getUniqueId())) {
            binding.callOne.setCall(call);
        } else if (binding.callTwo.getCall() != null && TextUtils.equals(call.getUniqueId(), binding.callTwo.getCall().getUniqueId())) {
            binding.callTwo.setCall(call);
        }

        binding.refresh();
        if (call.isConference()) {
            refreshParticipants(call);
        }
    }

    @Override
    public void onCallCreated(Call call) {
        Logger2.info(logTag, "onCallCreated : " + call.getUniqueId());
        // true marks a call created while the dialog is showing, so addCall binds it to the view
        // model.
        addCall(call, true);
    }

    /**
     * Converts the quality to a signal level and applies it to the card holding this call. The
     * level is shown only while that call is Connected; in any other state it becomes null, which
     * clears the indicator. The card and adapter are updated only when the level differs, so
     * repeated equal reports do not redraw the list.
     */
    @Override
    public void onCallQualityChanged(Call call, double qualityLevel) {
        CallViewModel.SignalLevel level = callViewModel.toSignalLevel(qualityLevel);
        Logger2.info(logTag, "onCallQualityChanged " + call.getUniqueId() + " , " + qualityLevel + " , " + level);
        if (binding.callOne.getCall() != null) {
            Call callOne = binding.callOne.getCall();
            if (TextUtils.equals(call.getUniqueId(), callOne.getUniqueId())) {
                // Get Current User Signal level accordingly
                level = CallManager.getInstance().isCallInStates(callOne, Call.CallStates.Connected) ? level : null;
                if (binding.callOne.getSignalLevel() != level)
                    binding.callOne.setSignalLevel(level);

                // Set Quality to ContactView Spinner
                if (binding.callOne.conferenceLayout.participantList.getAdapter() != null) {
                    CallPartiesAdapter callPartiesAdapter = (CallPartiesAdapter) binding.callOne.conferenceLayout.participantList.getAdapter();
                    if (callPartiesAdapter.getSignalLevel() != level) {
                        callPartiesAdapter.setSignalLevel(level);
                        callPartiesAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        if (binding.callTwo.getCall() != null) {
            Call callTwo = binding.callTwo.getCall();
            if (TextUtils.equals(call.getUniqueId(), callTwo.getUniqueId())) {
                // Get Current User Signal level accordingly
                level = CallManager.getInstance().isCallInStates(callTwo, Call.CallStates.Connected) ? level : null;
                if (binding.callTwo.getSignalLevel() != level)
                    binding.callTwo.setSignalLevel(level);
                // Set Quality to ContactView Spinner
                if (binding.callTwo.conferenceLayout.participantList.getAdapter() != null) {
                    CallPartiesAdapter callPartiesAdapter = (CallPartiesAdapter) binding.callTwo.conferenceLayout.participantList.getAdapter();
                    if (callPartiesAdapter.getSignalLevel() != level) {
                        callPartiesAdapter.setSignalLevel(level);
                        callPartiesAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets the call again on the matching card, refreshes it, and reloads the avatar, because the
     * remote id or name used for the photo lookup may have changed.
     */
    @Override
    public void onCallRemotePartyChanged(Call call) {
        Logger2.info(logTag, "onCallRemotePartyChanged : " + call.getUniqueId() + " , " + call.getRemotePartyDisplayName());
        if (binding.callOne.getCall() != null && TextUtils.equals(call.getUniqueId(), binding.callOne.getCall().getUniqueId())) {
            binding.callOne.setCall(call);
            binding.callOne.refresh();
            loadAvatar(call, binding.callOne.avatar);
        } else if (binding.callTwo.getCall() != null && TextUtils.equals(call.getUniqueId(), binding.callTwo.getCall().getUniqueId())) {
            binding.callTwo.setCall(call);
            binding.callTwo.refresh();
            loadAvatar(call, binding.callTwo.avatar);
        }
    }

    /**
     * Routes each state to the card logic. Calling states go to the outgoing path, Ringing goes to
     * the incoming path, and Connecting or Idle choose by call.isIncoming. Connected starts the
     * timer and the connected layout, OnHold and BlindTransferring rebind, and Resuming restores
     * the controls. The binding is refreshed after every state.
     */
    @Override
    public void onCallStateChanged(Call call, Call.CallStates state) {
        Logger2.info(logTag, "VoipDialogFragment onCallStateChanged : " + call.getUniqueId() + "  , state : " + state.name() + " , " + call.isIncoming() + " , " + call.getRemotePartyId() + " , " + call.getRemotePartyDisplayName());
        switch (state) {
            case Calling:
            case CallingWithEarlyMedia:
                showOutgoingCall(call);
                break;
            case Ringing:
                showIncomingCall(call);
                break;
            case Connecting:
            case Idle:
                if (call.isIncoming()) {
                    showIncomingCall(call);
                } else {
                    showOutgoingCall(call);
                }
                break;
            case Connected:
                createWakeLock();
                if (call.isConference()) {
                    refreshConferenceState();
                } else if (binding.callOne.getCall() != null && call.getUniqueId().equals(binding.callOne.getCall().getUniqueId())) {
                    startCallTimer(binding.callOne.getCall(), binding.callOne.chronometer);
                } else {
                    startCallTimer(binding.callTwo.getCall(), binding.callTwo.chronometer);
                }
                // This condition is for swapCall handling
                if (!canSwapCall(call)) {
                    showCallOneUi();
                    // we bind the call
                    callViewModel.bindCall(call);
                    highlightActiveCall();
                }
                // Reset the transfer UI state
                if (transferModel != null) {
                    // Checked for null because transferModel is created only in onCreateView.
                    transferModel.resetTransferred();
                }
                break;
            case OnHold:
            case BlindTransferring:
                // At the call limit the first call in BlindTransferring, if any, is bound. The
                // call itself is bound only below the limit.
                if (transferModel.isCallLimitReached()) {
                    Call blindTransferredCall = CallManager.getInstance().getFirstCallInState(Call.CallStates.BlindTransferring);
                    if (blindTransferredCall != null) {
                        callViewModel.bindCall(blindTransferredCall);
                        highlightActiveCall();
                    }
                } else {
                    callViewModel.bindCall(call);
                }
                break;
            case Resuming:
                // Any call that is not on card one restores full opacity on card two's controls.
                if (binding.callOne.getCall() != null && call.getUniqueId().equals(binding.callOne.getCall().getUniqueId())) {
                    binding.callOne.callControls.setAlpha(1.0f);
                } else {
                    binding.callTwo.callControls.setAlpha(1.0f);
                }
                break;
            default:
                break;
        }
        binding.refresh();
    }

    /**
     * Only a pending call is handled here: the dialog is dismissed first and then HANGUP is queued
     * with the manager. A call that is not pending changes nothing.
     */
    @Override
    public void onCallHangupRequested(Call call) {
        if (call.isPending()) {
            this.dismiss();
            CallManager.getInstance().queuePendingAction(call, CallManager.PendingCallAction.HANGUP);
        }
    }

    /**
     * Checks each card's stored call state rather than the id of the call passed in. When card
     * one's call is Terminated and card two holds a call, that call moves to card one (bound,
     * avatar loaded, timer restarted on card one's chronometer) and card two is cleared and
     * hidden. When both cards end up empty, the history is refreshed, the audio menu closed and
     * the dialog dismissed after 1000 ms. Otherwise the primary call, or else the held call, is
     * bound and laid out.
     */
    @Override
    public void onCallTerminated(Call call) {
        Logger2.info(logTag, "onCallTerminated : " + call.getUniqueId());
        if (binding.callOne.getCall() != null && binding.callOne.getCall().getCallState() == Call.CallStates.Terminated) {
            binding.callOne.setCall(null);
            binding.callOne.chronometer.stop();
            // CleanUp for Call One Card
            callViewModel.bindCall(binding.callTwo.getCall());
            if (binding.callTwo.getCall() != null) {
                callViewModel.bindCall(binding.callTwo.getCall());
                binding.callOne.setCall(callViewModel.getCurrentCall());
                loadAvatar(callViewModel.getCurrentCall(), binding.callOne.avatar);
                // The moved call drives card one's chronometer, so the time keeps counting from
                // that call's duration.
                startCallTimer(binding.callTwo.getCall(), binding.callOne.chronometer);
                binding.callOne.cardRoot.setVisibility(View.VISIBLE);
                if (!binding.callOne.getCall().isConference()) {
                    binding.callOne.conferenceLayout.conferenceContainer.setVisibility(View.GONE);
                    binding.callOne.callControls.setVisibility(View.VISIBLE);
                } else {
                    if (binding.callTwo.getCall() != null && !binding.callTwo.getCall().isConference()) {
                        binding.callTwo.conferenceLayout.conferenceContainer.setVisibility(View.GONE);
                        binding.callTwo.callControls.setVisibility(View.VISIBLE);
                    }
                }

                // Call Two Card CleanUp
                binding.callTwo.setCall(null);
                binding.callTwo.chronometer.stop();
                binding.callTwo.cardRoot.setVisibility(View.GONE);
            }
        }

        if (binding.callTwo.getCall() != null && binding.callTwo.getCall().getCallState() == Call.CallStates.Terminated) {
            binding.callTwo.setCall(null);
            binding.callTwo.chronometer.stop();
            binding.callTwo.cardRoot.setVisibility(View.GONE);
            callViewModel.bindCall(binding.callOne.getCall());
        }

        if (binding.callOne.getCall() == null && binding.callTwo.getCall() == null) {
            HistoryActions.refreshAfterCall(getActivity());
            audioRouteModel.dismissMenu();
            // The 1000 ms delay lets the final card state show before the dialog closes.
            dismissAfter(1000);
        } else {
            // Falls back to the held call when no primary call remains, so a single held call is
            // still bound.
            Call activeCall = CallManager.getInstance().getPrimaryCall();
            if (activeCall == null) {
                activeCall = CallManager.getInstance().getHeldCall();
            }

            if (activeCall != null) {
                callViewModel.bindCall(activeCall);
                if (CallManager.getInstance().isCallLive(activeCall)) {
                    if (activeCall.isConference()) {
                        refreshConferenceState();
                    }
                    animateCallOneLayout();
                    // Card one is dimmed rather than styled because only one card is left.
                    dimCallCard(binding.callOne.cardRoot);
                } else if (CallManager.getInstance().isDialing(activeCall)) {
                    centerCallCards();
                }
            }
        }
    }

    /**
     * Only TransferFailed shows the failure text; every other status shows the completion text.
     */
    @Override
    public void onCallTransferStatusChanged(Call call, TransferStatus transferStatus) {
        Logger2.info(logTag, "onCallTransferStatusChanged: " + transferStatus.name() + " , " + call.getCallState());
        binding.transferStatus.setText(transferStatus == TransferStatus.TransferFailed ? R.string.transfer_failed : R.string.transfer_complete);
    }

    /**
     * Shows the merged toast, rebuilds the participant list, and resumes the conference call when
     * the engine allows it.
     */
    @Override
    public void onConferenceCreated(Call call) {
        Logger2.info(logTag, "VoipDialogFragment onConferenceCreated : " + call.getUniqueId() + "  , state : " + call.getCallState().name());
        Toast.makeText(EvrizoApplication.getInstance(), getString(R.string.call_merged), Toast.LENGTH_SHORT).show();
        refreshConferenceState();
        if (call.canResume()) {
            call.resume();
        }
    }

    /**
     * Rebuilds the participant list and resumes the call when possible.
     */
    @Override
    public void onConferenceParticipantJoined(Call call, String participantId) {
        Logger2.info(logTag, "VoipDialogFragment onConferenceParticipantJoined : " + call.getUniqueId() + "  , state : " + call.getCallState().name() + ", ParticipantId : " + participantId);
        refreshParticipants(call);
        if (call.canResume()) {
            call.resume();
        }
    }

    @Override
    public void onConferenceParticipantLeft(Call call, String participantId) {
        Logger2.info(logTag, "VoipDialogFragment onConferenceParticipantLeft : " + call.getUniqueId() + "  , state : " + call.getCallState().name() + ", ParticipantId : " + participantId);
        refreshParticipants(call);
    }

    @Override
    public void onConferenceRequestFailed(Call call, CallConferenceRequest request) {
        Logger2.info(logTag, "VoipDialogFragment onConferenceRequestFailed : " + call.getUniqueId() + "  , CallConferenceRequest : " + request.name());
        // Only a failed add request shows a toast; other request types are only logged.
        switch (request) {
            case CallConferenceRequestAdd:
                Toast.makeText(EvrizoApplication.getInstance(), getString(R.string.call_merge_failed), Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    public void onConferenceRequestSucceeded(Call call, CallConferenceRequest request, String participantId) {
        Logger2.info(logTag, "VoipDialogFragment onConferenceRequestSucceeded : " + call.getUniqueId() + "  , CallConferenceRequest : " + request.name() + ", ParticipantId : " + participantId);
        // Only a successful add request rebuilds the conference view; other request types are only
        // logged.
        switch (request) {
            case CallConferenceRequestAdd:
                refreshConferenceState();
                break;
        }
    }

    @Override
    public void onConferenceLeave(Call call) {
        Logger2.info(logTag, "VoipDialogFragment onConferenceLeave : " + call.getUniqueId() + "  , state : " + call.getCallState().name());
    }

    /**
     * Each listener registered here has a matching unregistration in onDestroy. dtmfToneGenerator
     * is a field initialised when the fragment is constructed, so it already exists here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.debug(logTag, "new engine");
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().registerCallStateListener(this);
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().registerCallServiceListener(this);
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().registerCallConferenceListener(this);
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().registerCallDtmfToneListener(dtmfToneGenerator);
    }

    /**
     * The binding and models are created before the replay loop because addCall and the state
     * handling read them. Replayed calls pass false so that the state handling does the binding.
     * The view model variables are set after the replay, and the property and click listeners are
     * wired last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.voip_incall, container, false);

        binding = VoipBinding.bind(rootView);
        callViewModel = new CallViewModel(binding, this);

        transferModel = new CallTransferModel(binding);
        audioRouteModel = new AudioRouteViewModel(getContext());

        List<Call> activeCalls = CallManager.getInstance().getSortedCalls();
        for (Call call : activeCalls) {
            Logger2.info(logTag, "Adding calls in loop");
            addCall(call, false);
        }

        binding.setCallViewModel(callViewModel);
        binding.setTransferModel(transferModel);
        binding.setAudioRouteModel(audioRouteModel);
        // Property ids are those of the generated binding resources
        callViewModel.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {

                switch (propertyId) {
                    // Slides the dialpad in while the view model is holding and out otherwise; the
                    // refresh afterwards makes the visibility change that the transition animates.
                    case 16:
                        animateDialpad(callViewModel.isHolding());
                        binding.refresh();
                        break;

                    // A host that implements HostCallback receives resultCode first; the dialog is
                    // dismissed either way.
                    case 3:
                        if(getActivity() != null && requireActivity() instanceof HostCallback)
                        {
                            ((HostCallback) requireActivity()).onResultCode(resultCode);
                        }
                        dismiss();
                        break;

                    case 21:
                        binding.refresh();
                        break;

                    case 22:
                        // Appends the view model's latest DTMF character to the dialpad display.
                        String digits = binding.dialpad.display.getText() + String.valueOf(callViewModel.getDtmfChar());
                        binding.dialpad.display.setText(digits);
                        break;

                    // Dismisses without reporting a result code to the host.
                    case 23:
                        dismiss();
                        break;
                }
            }
        });

        // This Listener handle the transferred call issue in UI
        transferModel.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                // Once a transfer has happened, holding is cleared and the dialpad slides out, so
                // the transfer UI does not stay open.
                if (propertyId == 6 && transferModel.wasTransferred()) {
                    callViewModel.setHolding(false);
                    animateDialpad(false);
                    binding.refresh();
                }
            }
        });

        // Card one takes taps on its details and avatar, and card two on its whole card. A tap
        // selects that card's call only while the call limit is reached and no connected call is
        // set for transfer.
        binding.callOne.callDetails.setOnClickListener(v -> {
            Logger2.info(logTag, " CallOne clicked");
            if (transferModel.isCallLimitReached() && !transferModel.hasConnectedCallToTransfer()) {
                transferModel.selectCall(binding.callOne.getCall());
                updateCallHighlight();
            }
        });

        binding.callOne.avatar.setOnClickListener(v -> {
            Logger2.info(logTag, " CallOne clicked");
            if (transferModel.isCallLimitReached() && !transferModel.hasConnectedCallToTransfer()) {
                transferModel.selectCall(binding.callOne.getCall());
                updateCallHighlight();
            }
        });

        binding.callTwo.cardRoot.setOnClickListener(v -> {
            Logger2.info(logTag, " CallTwo clicked");
            if (transferModel.isCallLimitReached() && !transferModel.hasConnectedCallToTransfer()) {
                transferModel.selectCall(binding.callTwo.getCall());
                updateCallHighlight();
            }
        });
        // Stays true only when isCallLive holds for every replayed call, and also when there are
        // no calls; in those cases the Bluetooth permission is requested.
        boolean allCallPreConnected = true;

        for (Call activeCall : activeCalls) {
            if (!CallManager.getInstance().isCallLive(activeCall)) {
                allCallPreConnected = false;
            }
        }
        if (allCallPreConnected) {
            requestBluetoothPermission();
        }
        return rootView;
    }

    /**
     * Removes all four listeners registered in onCreate and clears the static instance so that
     * getInstance builds a new fragment.
     */
    @Override
    public void onDestroy() {
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().unRegisterCallStateListener(this);
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().unregisterCallServiceListener(this);
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().unRegisterCallConferenceListener(this);
        EvrizoApplication.getInstance().getAppCore().getEngine().getCallService().unRegisterCallDtmfToneListener(dtmfToneGenerator);
        instance = null;
        super.onDestroy();
    }

    /**
     * Left empty because the chronometer reads call.getDuration on every tick.
     */
    @Override
    public void onCallDurationChanged(Call call, long d) {
    }

    /**
     * The host activity must be a MainFragmentActivity, or the cast throws; the check only skips
     * the call when the fragment is already detached.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            ((MainFragmentActivity) requireActivity()).checkOverlayPermission();
        }
    }

    /**
     * Stops audio device updates while the fragment is paused; onResume registers the listener
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();
        EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().unRegisterAudioDevicesListener(audioEventsListener);
    }

    /**
     * Updates the audio UI from the current devices first so that it is correct before any event
     * arrives. The listener is registered before the device list refresh is requested, so a change
     * that the refresh reports reaches updateAudioDeviceUi.
     */
    @Override
    public void onResume() {
        super.onResume();
        final AudioController audioController = EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController();
        updateAudioDeviceUi(audioController.getAvailableAudioDevices(), audioController.getSelectedAudioDevice());
        audioController.registerAudioManagerEventsListener(audioEventsListener);
        EvrizoApplication.getInstance().getAppCore().getEngine().getAudioController().refreshAudioDevicesList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Registered as the DTMF tone listener in onCreate and removed in onDestroy.
     */
    private final DefaultDtmfToneGenerator dtmfToneGenerator = new DefaultDtmfToneGenerator();
    /**
     * The callback receives the selected device first and the available set second, and passes
     * them to updateAudioDeviceUi in the reverse order.
     */
    private final AudioManagerEvents audioEventsListener = new AudioManagerEvents() {
        @Override
        public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
            updateAudioDeviceUi(availableAudioDevices, selectedAudioDevice);
        }
    };

    /**
     * Implemented by a host activity that wants resultCode before the dialog dismisses itself on
     * the matching view model property change.
     */
    public interface HostCallback {
        void onResultCode(int result);
    }
}
