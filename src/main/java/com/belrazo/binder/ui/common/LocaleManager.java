package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the language chosen in the SDK (stored under "language" in the "locale_settings"
 * preferences) to a context; with no choice the system locale stays.
 */
public class LocaleManager {

    private static final String PREFS = "locale_settings";
    private static final String KEY_LANGUAGE = "language";

    public static Context setLocale(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String language = sp.getString(KEY_LANGUAGE, null);
        if (TextUtils.isEmpty(language)) {
            return context;
        }
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
