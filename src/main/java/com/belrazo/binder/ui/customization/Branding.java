/*
 * Single shared access point to the organization's branding settings. Most methods read one
 * branding tag through the BrandingInteractor and treat any nonzero value as enabled. With a
 * default of 1, a flag reads as enabled unless the tag is explicitly 0. Some checks are first
 * gated by a Flaggr feature flag or an MXUICustomizer override. Others return cover and watermark
 * image paths, or report logo hiding.
 */
package com.belrazo.binder.ui.customization;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.importer.AddFileManager;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

public class Branding {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile Branding instance;
    private BrandingInteractor interactor;
    private static final String TAG = Branding.class.getSimpleName();

    private Branding() {
        interactor = new BrandingInteractorImpl();
    }

    public static Branding getInstance() {
        if (instance == null) {
            synchronized (Branding.class) {
                if (instance == null) {
                    instance = new Branding();
                    SdkFactory.getBinderSdk();
                }
            }
        }
        return instance;
    }

    /**
     * After this the singleton and its interactor reference stay in place. Later calls still go
     * through the same interactor.
     */
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    public String getDefaultBrandingCoverPath() {
        return interactor.getBrandingBinderCoverPath();
    }

    public int getAddFileFeatureMask() {
        int result = 0;
        // For branded orgs the mask is parsed from the "JSON_Android_Add_File_Options" tag, which
        // defaults to null when absent. The unbranded value 1048575 has all 20 low bits set.
        if (interactor.hasBranding()) {
            String json = interactor.getTagValue("JSON_Android_Add_File_Options", null);
            Log.d(TAG, "getAddPageOptionMask(), json = {}", json);
            result = AddFileManager.OrgConfig.getAddFileFeatureMask(json);
        } else {
            // all add-file options enabled
            result = 1048575;
        }
        return result;
    }

    /**
     * True when any bit of option is set in the mask. For example, mask 6 with option 4 gives
     * true, and mask 6 with option 9 gives false.
     */
    public static boolean hasAddFileOption(int puMask, int option) {
        return (puMask & option) != 0;
    }

    public boolean disableAutoJoinMeetAudio() {
        // The check is inverted by name: with the tag absent, the default 1 means auto-join is
        // disabled.
        return interactor.getTagValue("Disable_Auto_Join_Meet_Audio", 1) != 0;
    }

    public boolean hasFeedBack() {
        return interactor.getTagValue("Show_Send_Feedback", 1) != 0;
    }

    public boolean hasAppReview() {
        // The customizer override wins over the branding tag.
        if (MXUICustomizer.isAppReviewForceInvisible()) {
            return false;
        }
        return interactor.getTagValue("Show_App_Review", 1) != 0;
    }

    public boolean hasClipWatermark() {
        return interactor.getTagValue("Show_Note_Watermark", 1) != 0;
    }
    public boolean hasClipWatermarkImage() {
        // Unlike the numeric flags, this reads a string tag. It is true only when a non-empty
        // image value is configured.
        return !TextUtils.isEmpty(interactor.getTagValue("Note_Watermark_Image", null));
    }

    public boolean hasTodo() {
        // The feature flag is checked first, so an enabled tag cannot turn on to-dos when the flag
        // is off.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_todo)) {
            return false;
        }

        return interactor.getTagValue("Show_Todo", 1) != 0;
    }

    public boolean hasOnLineIndicator() {
        return interactor.getTagValue("Show_Presence_Indicator", 1) != 0;
    }

    public boolean hasBinderOption() {
        return interactor.getTagValue("Show_Binder_Options", 1) != 0;
    }

    public boolean hasNewBinder() {
        return interactor.getTagValue("Show_New_Binder", 1) != 0;
    }

    public boolean hasMeetSchedule() {
        return interactor.getTagValue("Show_Schedule_Meet", 1) != 0;
    }

    public boolean hasMeetVideo() {
        return interactor.getTagValue("Show_Meet_Video", 1) != 0;
    }

    public boolean hasCopyMoveToAnotherBinder() {
        return interactor.getTagValue("Allow_CopyMove_AnotherBinder", 1) != 0;
    }

    public boolean hasAddFile() {
        return interactor.getTagValue("Show_Add_File", 1) != 0;
    }

    public boolean hasMeetVoIP() {
        return interactor.getTagValue("Show_Meet_Audio", 1) != 0;
    }

    public boolean hasShareOption() {
        return interactor.getTagValue("Show_Share", 1) != 0;
    }

    public boolean hasBinderEmailAddress() {
        return interactor.getTagValue("Show_Binder_Email_Address", 1) != 0;
    }

    public boolean hasStartMeetFromBinder() {
        return interactor.getTagValue("Start_Meet_From_Binder", 1) != 0;
    }

    public String getClipWatermarkImagePath() {
        return interactor.getBrandingClipWaterMarkPath();
    }


    public boolean hasMore() {
        // Reads no branding tag. It depends only on the feature flag and the UI feature
        // configuration.
        return Flaggr.getInstance().isEnabled(R.bool.enable_more) && MXUIFeatureConfig.hasAddFileMore();
    }

    public boolean hasScreenShare() {
        return interactor.getTagValue("Show_Meet_Share_Screen", 1) != 0;
    }

    public boolean hasMeetTelephony() {
        return interactor.getTagValue("Enable_Meet_Telephony", 1) != 0;
    }

    public boolean hasMeetNow() {
        return interactor.getTagValue("Show_Meet_Now", 1) != 0;
    }

    public void getDefaultBrandingCoverPath(EntityBase.OnDownloadListener listener) {
        interactor.getDefaultBrandingCoverPath(listener);
    }

    /**
     * Same result as isHideBelrazoLogo().
     */
    public boolean shouldHideBelrazoLogo() {
        return interactor.isHideBelrazoLogo();
    }

    public boolean isHideBelrazoLogo() {
        return interactor.isHideBelrazoLogo();
    }
}
