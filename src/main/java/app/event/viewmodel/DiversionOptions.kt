/*
 * Gives the diversion screen its diversion type labels from the app's string resources and two
 * feature flags read from app settings, each false when unset.
 */
package app.event.viewmodel

import androidx.lifecycle.ViewModel
import com.evrizo.mobile.android.AppSettings
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.EvrizoApplication

class DiversionOptions : ViewModel() {

    fun getDiversionTypes(): Array<String> {
        return EvrizoApplication.getInstance().resources.getStringArray(R.array.diversions_type)
    }

    /**
     * Reads the user-defined diversion flag, defaulting to false.
     */
    fun isUserDefinedDiversionEnabled(): Boolean {
        return AppSettings.getInstance().getBoolean(
            AppSettings.SettingKey.FeatureUserDefinedDiversion,
            false
        )
    }

    fun isActivityDiversionEnabled(): Boolean {
        return AppSettings.getInstance().getBoolean(
            AppSettings.SettingKey.FeatureActivityDiversion,
            false
        )
    }
}
