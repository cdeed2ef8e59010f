package com.belrazo.binder.ui.importer;

import android.text.TextUtils;

import com.belrazo.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/** The ways files can be added to a chat, as an organization configures them. */
public class AddFileManager {
    private static final String TAG = "AddFileManager";

    /** Every add-file option (the 20 low bits). */
    private static final int ALL_OPTIONS = 1048575;

    /** The organization's branding setting for add-file options. */
    public static class OrgConfig {

        /**
         * The setting is a JSON array of the option bits that are on, e.g. "[1,4,16]" gives 21.
         * No setting, or one that can't be read, leaves every option on.
         */
        public static int getAddFileFeatureMask(String json) {
            if (TextUtils.isEmpty(json)) {
                return ALL_OPTIONS;
            }
            try {
                JSONArray options = new JSONArray(json);
                int mask = 0;
                for (int i = 0; i < options.length(); i++) {
                    mask |= options.getInt(i);
                }
                return mask;
            } catch (JSONException e) {
                Log.w(TAG, "getAddFileFeatureMask(), unreadable setting: {}", json);
                return ALL_OPTIONS;
            }
        }
    }
}
