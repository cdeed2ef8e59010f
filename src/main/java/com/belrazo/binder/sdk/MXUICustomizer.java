/*
 * Acts as a process-wide registry where a host app plugs hooks and switches into the SDK screens.
 * It holds callbacks and listeners for chats, meets, messages and profiles, visibility flags, text
 * size, color settings and a few feature toggles. Most public methods are static setter and getter
 * pairs that write or read a field on one lazily created instance. Values last until overwritten,
 * and getters return null or the field default until set. The class only stores the callbacks and
 * never calls them itself. setForceTablet works only after setOpenChatEventListener has stored a
 * non-null listener.
 */
package com.belrazo.binder.sdk;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

public class MXUICustomizer {
    private static final String logTag = "MXUICustomizer";

    /**
     * Public string keys for meet styling colors, declared once here so every user of them shares
     * the same spelling.
     */
    public static final String MEET_STYLE_HIGHLIGHT_COLOR = "meet_style_high_light_color";
    public static final String MEET_STYLE_TOP_TOOLBAR_BACKGROUND_COLOR = "meet_style_top_toolbar_background_color";
    public static final String MEET_STYLE_BOTTOM_TOOLBAR_BACKGROUND_COLOR = "meet_style_bottom_toolbar_background_color";
    public static final String MEET_STYLE_VIEW_BACKGROUND_COLOR = "meet_style_view_background_color";
    public static final String MEET_STYLE_LEAVE_END_TEXT_COLOR = "meet_style_leave_end_text_color";

    private UserProfileCallback userProfileCallback;

    /**
     * Like the other callback and listener fields, this stays null until its setter is called.
     */
    private ShareResourceCallback shareResourceCallback;

    private OpenChatEventListener openChatEventListener;

    private InviteToChatCallback inviteToChatCallback;

    private InviteToMeetCallback inviteToMeetCallback;

    /**
     * Kept apart from inviteToMeetCallback although it has the same type, so a re-invite hook can
     * differ from the first-invite hook.
     */
    private InviteToMeetCallback reInviteToMeetCallback;

    /**
     * Defaults to SYSTEM until setCustomizeTextSize changes it.
     */
    private Enum_TextSize customizeTextSize = Enum_TextSize.SYSTEM;

    private Bundle colorSettings;

    private View.OnClickListener onChatExpandButtonListener;

    private ResourceUploader resourceUploader;

    /**
     * Null until getCustomizeUIConfig first fills it from MXUIFeatureCustomizeConfigure's shared
     * instance.
     */
    private MXUIFeatureCustomizeConfigure customizeUIConfig;

    /**
     * The only setter for this flag is setForceTablet, which refuses to store it unless an
     * OpenChatEventListener is set.
     */
    private boolean forceTablet;

    /**
     * Being protected, this lets subclasses or same-package code create or replace the instance
     * that every static accessor goes through.
     */
    protected static MXUICustomizer instance;

    private Fragment customizeMeetFragment;

    /**
     * All ForceInvisible flags start false and change only through their matching setters.
     */
    private boolean appReviewForceInvisible;

    private boolean clipForceInvisible;

    private boolean copyrightForceInvisible;

    private boolean faqForceInvisible;

    private boolean yourPlanForceInvisible;

    private boolean appVersionForceInvisible;

    private View.OnClickListener addFileBtnClickedListener = null;

    private View.OnClickListener moreButtonClickListener;

    /**
     * Starts false; setVideoMode writes it and is360pEnabled reads it.
     */
    private boolean enable360p = false;

    private OnBinderSettingsClickedCallback onBinderSettingsClickedCallback;

    private OnRequestMeetRecordingUrlCallback onRequestMeetRecordingUrlCallback;

    /**
     * The one boolean here that starts true; setExternalInvite(false) turns it off.
     */
    private boolean externalInviteEnabled = true;

    private OnStartMeetListener onStartMeetListener;

    private OnEndMeetListener onEndMeetListener;

    private OnEnterMeetFloatViewListener onEnterMeetFloatViewListener;

    private OnLeaveMeetFloatViewListener onLeaveMeetFloatViewListener;

    private OnSendMessageCallback onSendMessageCallback;

    private OnMessageReceivedCallback onMessageReceivedCallback;

    private OnVideoStatusChangeListener onVideoStatusChangeListener;

    private OnVoipStatusChangeListener onVoipStatusChangeListener;

    private OnHeaderBarHeightChangedCallback onHeaderBarHeightChangedCallback;

    private OnMessageSendListener onMessageSendListener;

    private OnLocationClickCallback onLocationClickedCallback = null;

    private MeetTabSelectedCallback meetTabSelectedCallback;

    private UserActionExceededCallback userActionExceededCallback;

    private UserAvatarLongClickCallback userAvatarLongClickCallback;

    /**
     * The protected constructor keeps outside callers on the static API; getInstance is what
     * builds the shared instance.
     */
    protected MXUICustomizer() {
    }

    /**
     * Creates the instance on first use and returns that same instance afterwards. Every static
     * accessor goes through here, so no setup call is needed before the setters or getters.
     */
    protected static MXUICustomizer getInstance() {
        if (instance == null) {
            instance = new MXUICustomizer();
        }
        return instance;
    }

    public static Enum_TextSize getCustomizeTextSize() {
        return getInstance().customizeTextSize;
    }

    public static void setCustomizeTextSize(Enum_TextSize textSize) {
        getInstance().customizeTextSize = textSize;
    }

    /**
     * Logs the call, then stores the callback. Passing null clears any callback stored earlier.
     */
    public static void setShareResourceCallbackListener(ShareResourceCallback callback) {
        Log.d(logTag, "setShareResourceCallbackListener()");
        getInstance().shareResourceCallback = callback;
    }

    public static ShareResourceCallback getShareResourceCallback() {
        return getInstance().shareResourceCallback;
    }

    public static void setChatInviteCallback(InviteToChatCallback callback) {
        Log.d(logTag, "setChatInviteCallback()");
        getInstance().inviteToChatCallback = callback;
    }

    public static InviteToChatCallback getInviteToChatCallback() {
        return getInstance().inviteToChatCallback;
    }

    public static void setMeetInviteCallback(InviteToMeetCallback callback) {
        Log.d(logTag, "setMeetInviteCallback()");
        getInstance().inviteToMeetCallback = callback;
    }

    public static InviteToMeetCallback getMeetInviteCallback() {
        return getInstance().inviteToMeetCallback;
    }

    /**
     * Writes the separate re-invite slot and, unlike setMeetInviteCallback, does not log.
     */
    public static void setReInviteToMeetCallback(InviteToMeetCallback callback) {
        getInstance().reInviteToMeetCallback = callback;
    }

    public static InviteToMeetCallback getReInviteToMeetCallback() {
        return getInstance().reInviteToMeetCallback;
    }

    public static boolean isYourPlanForceInvisible() {
        return getInstance().yourPlanForceInvisible;
    }

    public static void setYourPlanForceInvisible(boolean yourPlanForceInvisible) {
        getInstance().yourPlanForceInvisible = yourPlanForceInvisible;
    }

    public static boolean isAppReviewForceInvisible() {
        return getInstance().appReviewForceInvisible;
    }

    public static void setAppReviewForceInvisible(boolean appReviewForceInvisible) {
        getInstance().appReviewForceInvisible = appReviewForceInvisible;
    }

    public static boolean isClipForceInvisible() {
        return getInstance().clipForceInvisible;
    }

    public static void setClipForceInvisible(boolean clipForceInvisible) {
        getInstance().clipForceInvisible = clipForceInvisible;
    }

    public static boolean isCopyrightForceInvisible() {
        return getInstance().copyrightForceInvisible;
    }

    public static void setCopyrightForceInvisible(boolean copyrightForceInvisible) {
        getInstance().copyrightForceInvisible = copyrightForceInvisible;
    }

    public static boolean isFaqForceInvisible() {
        return getInstance().faqForceInvisible;
    }

    public static void setFaqForceInvisible(boolean faqForceInvisible) {
        getInstance().faqForceInvisible = faqForceInvisible;
    }

    public static boolean isAppVersionForceInvisible() {
        return getInstance().appVersionForceInvisible;
    }

    public static void setAppVersionForceInvisible(boolean appVersionForceInvisible) {
        getInstance().appVersionForceInvisible = appVersionForceInvisible;
    }

    public static void setMoreButtonClickListener(View.OnClickListener listener) {
        Log.d(logTag, "setMoreButtonClickListener()");
        getInstance().moreButtonClickListener = listener;
    }

    public static View.OnClickListener getMoreButtonClickListener() {
        return getInstance().moreButtonClickListener;
    }

    public static void setResourceUploader(BinderObject binder, BinderFolder folder) {
        // Builds a new ResourceUploader on each call, replacing any earlier one. The binder and
        // folder are stored as given, nulls included.
        getInstance().resourceUploader = new ResourceUploader(binder, folder);
    }

    public static ResourceUploader getResourceUploader() {
        return getInstance().resourceUploader;
    }

    public static View.OnClickListener getOnChatExpandButtonListener() {
        return getInstance().onChatExpandButtonListener;
    }

    public static void setOnChatExpandButtonListener(View.OnClickListener listener) {
        getInstance().onChatExpandButtonListener = listener;
    }

    public static Bundle getColorSettings() {
        // Returns the stored Bundle itself, so later changes a caller makes to it are seen by
        // every other reader.
        return getInstance().colorSettings;
    }

    public static void setColorSettings(Bundle colorSettings) {
        getInstance().colorSettings = colorSettings;
    }

    public static void setAddFileBtnClickedListener(View.OnClickListener listener) {
        Log.d(logTag, "setAddFileBtnClickedListener()");
        getInstance().addFileBtnClickedListener = listener;
    }

    public static View.OnClickListener getAddFileBtnClickedListener() {
        return getInstance().addFileBtnClickedListener;
    }

    public static MXUIFeatureCustomizeConfigure getCustomizeUIConfig() {
        // The first call caches MXUIFeatureCustomizeConfigure.getInstance(), and later calls
        // return that cached object.
        if (getInstance().customizeUIConfig == null) {
            getInstance().customizeUIConfig = MXUIFeatureCustomizeConfigure.getInstance();
        }
        return getInstance().customizeUIConfig;
    }

    public static void setSilentMessageForceInvisible(boolean invisible) {
        // Stores nothing on this class. It toggles the enable_silent_message flag in Flaggr,
        // disabling it when invisible is true and enabling it when false.
        if (invisible) {
            Flaggr.getInstance().disable(R.bool.enable_silent_message);
        } else {
            Flaggr.getInstance().enable(R.bool.enable_silent_message);
        }
    }

    public static void setForceTablet(boolean forceTablet) throws MXException.OpenChatEventListenerMissed {
        // Call order matters. On a fresh customizer, setForceTablet(true) throws
        // OpenChatEventListenerMissed and leaves forceTablet unchanged; after
        // setOpenChatEventListener(l) with a non-null l, the same call stores true.
        if (getOpenChatEventListener() == null) {
            throw new MXException.OpenChatEventListenerMissed();
        } else {
            getInstance().forceTablet = forceTablet;
        }
    }

    public static boolean isForceTablet() {
        // Returns false until setForceTablet succeeds with true.
        return getInstance().forceTablet;
    }

    public static boolean is360pEnabled() {
        return getInstance().enable360p;
    }

    public static void setVideoMode(boolean enable360p) {
        getInstance().enable360p = enable360p;
    }

    public static void setUserProfileCallback(UserProfileCallback callback) {
        getInstance().userProfileCallback = callback;
    }

    public static UserProfileCallback getUserProfileCallback() {
        return getInstance().userProfileCallback;
    }

    public static void setOpenChatEventListener(OpenChatEventListener listener) {
        // Setting this back to null does not reset forceTablet, which keeps whatever was stored
        // while a listener was present.
        getInstance().openChatEventListener = listener;
    }

    public static OpenChatEventListener getOpenChatEventListener() {
        return getInstance().openChatEventListener;
    }

    public static void setCustomizeMeetFragment(Fragment customizeFragment) {
        // Keeps a reference to the Fragment in the shared instance until it is replaced or set to
        // null.
        getInstance().customizeMeetFragment = customizeFragment;
    }

    public static Fragment getCustomizeMeetFragment() {
        return getInstance().customizeMeetFragment;
    }

    public static void setOnBinderSettingsClickedCallback(OnBinderSettingsClickedCallback callback) {
        getInstance().onBinderSettingsClickedCallback = callback;
    }

    public static OnBinderSettingsClickedCallback getOnBinderSettingsClickedCallback() {
        return getInstance().onBinderSettingsClickedCallback;
    }

    public static void setExternalInvite(boolean enabled) {
        // Stores the flag read by isExternalInviteEnabled, which is true until this is called with
        // false.
        getInstance().externalInviteEnabled = enabled;
    }

    public static boolean isExternalInviteEnabled() {
        return getInstance().externalInviteEnabled;
    }

    public static void setOnStartMeetListener(OnStartMeetListener listener) {
        getInstance().onStartMeetListener = listener;
    }

    public static OnStartMeetListener getOnStartMeetListener() {
        return getInstance().onStartMeetListener;
    }

    public static void setOnRequestMeetRecordingUrlCallback(OnRequestMeetRecordingUrlCallback callback) {
        getInstance().onRequestMeetRecordingUrlCallback = callback;
    }

    public static OnRequestMeetRecordingUrlCallback getOnRequestMeetRecordingUrlCallback() {
        return getInstance().onRequestMeetRecordingUrlCallback;
    }

    /**
     * The setter's name differs from its getter getOnEndMeetListener, but both use the
     * onEndMeetListener field.
     */
    public static void setOnMeetEndListener(OnEndMeetListener listener) {
        getInstance().onEndMeetListener = listener;
    }

    public static OnEndMeetListener getOnEndMeetListener() {
        return getInstance().onEndMeetListener;
    }

    public static void setOnEnterMeetFloatViewListener(OnEnterMeetFloatViewListener listener) {
        getInstance().onEnterMeetFloatViewListener = listener;
    }

    public static OnEnterMeetFloatViewListener getOnEnterMeetFloatViewListener() {
        return getInstance().onEnterMeetFloatViewListener;
    }

    public static void setOnLeaveMeetFloatViewListener(OnLeaveMeetFloatViewListener listener) {
        getInstance().onLeaveMeetFloatViewListener = listener;
    }

    public static OnLeaveMeetFloatViewListener getOnLeaveMeetFloatViewListener() {
        return getInstance().onLeaveMeetFloatViewListener;
    }

    public static void setOnSendMessageCallback(OnSendMessageCallback callback) {
        getInstance().onSendMessageCallback = callback;
    }

    public static OnSendMessageCallback getOnSendMessageCallback() {
        return getInstance().onSendMessageCallback;
    }

    public static void setOnMessageReceivedCallback(OnMessageReceivedCallback callback) {
        getInstance().onMessageReceivedCallback = callback;
    }

    public static OnMessageReceivedCallback getOnMessageReceivedCallback() {
        return getInstance().onMessageReceivedCallback;
    }

    public static void setOnVideoStatusChangeListener(OnVideoStatusChangeListener listener) {
        getInstance().onVideoStatusChangeListener = listener;
    }

    public static OnVideoStatusChangeListener getOnVideoStatusChangeListener() {
        return getInstance().onVideoStatusChangeListener;
    }

    public static void setOnVoipStatusChangeListener(OnVoipStatusChangeListener listener) {
        getInstance().onVoipStatusChangeListener = listener;
    }

    public static OnVoipStatusChangeListener getOnVoipStatusChangeListener() {
        return getInstance().onVoipStatusChangeListener;
    }

    public static void setOnHeaderBarHeightChangedCallback(OnHeaderBarHeightChangedCallback callback) {
        getInstance().onHeaderBarHeightChangedCallback = callback;
    }

    public static OnHeaderBarHeightChangedCallback getOnHeaderBarHeightChangedCallback() {
        return getInstance().onHeaderBarHeightChangedCallback;
    }

    public static OnMessageSendListener getOnMessageSendListener() {
        return getInstance().onMessageSendListener;
    }

    public static void setOnMessageSendListener(OnMessageSendListener listener) {
        getInstance().onMessageSendListener = listener;
    }

    public static OnLocationClickCallback getOnLocationClickedCallback() {
        return getInstance().onLocationClickedCallback;
    }

    public static void setOnLocationClickedCallback(OnLocationClickCallback callback) {
        getInstance().onLocationClickedCallback = callback;
    }

    public static MeetTabSelectedCallback getMeetTabSelectedCallback() {
        return getInstance().meetTabSelectedCallback;
    }

    public static void setMeetTabSelectedCallback(MeetTabSelectedCallback callback) {
        getInstance().meetTabSelectedCallback = callback;
    }

    public static UserActionExceededCallback getUserActionExceededCallback() {
        return getInstance().userActionExceededCallback;
    }

    public static void setUserActionExceededCallback(UserActionExceededCallback callback) {
        getInstance().userActionExceededCallback = callback;
    }

    public static UserAvatarLongClickCallback getUserAvatarLongClickCallback() {
        return getInstance().userAvatarLongClickCallback;
    }

    public static void setUserAvatarLongClickCallback(UserAvatarLongClickCallback callback) {
        getInstance().userAvatarLongClickCallback = callback;
    }

    /**
     * SYSTEM is the value customizeTextSize holds until a setter changes it.
     */
    public static enum Enum_TextSize {
        SMALL, NORMAL, LARGE, EXTRALARGE, SYSTEM
    }

    /**
     * Pairs a binder with a folder, both set only in the constructor. The public API offers just
     * getters, while the fields themselves are package-private.
     */
    public static class ResourceUploader {
        BinderObject binderObject;
        BinderFolder binderFolder;

        public ResourceUploader(BinderObject binderObject, BinderFolder binderFolder) {
            this.binderObject = binderObject;
            this.binderFolder = binderFolder;
        }

        public BinderFolder getBinderFolder() {
            return binderFolder;
        }

        public BinderObject getBinderObject() {
            return binderObject;
        }
    }
}
