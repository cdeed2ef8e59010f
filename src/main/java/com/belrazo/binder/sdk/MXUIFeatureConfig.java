package com.belrazo.binder.sdk;

/** Features the host app allows in the SDK screens. */
public class MXUIFeatureConfig {

    /** The "more" entry of the add-file options is allowed unless the host turns it off. */
    private static boolean addFileMore = true;

    public static boolean hasAddFileMore() {
        return addFileMore;
    }
}
