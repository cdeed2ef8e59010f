package com.belrazo.binder.sdk;

/** The host app's UI feature customization; one shared instance (see MXUICustomizer.getCustomizeUIConfig). */
public class MXUIFeatureCustomizeConfigure {

    private static MXUIFeatureCustomizeConfigure instance;

    private MXUIFeatureCustomizeConfigure() {
    }

    public static synchronized MXUIFeatureCustomizeConfigure getInstance() {
        if (instance == null) {
            instance = new MXUIFeatureCustomizeConfigure();
        }
        return instance;
    }
}
