package com.belrazo.binder.ui.util;

import android.net.Uri;

import java.net.URISyntaxException;
import java.net.URL;

/** Conversions between the path forms images are given in. */
public class ImagePathUtil {

    /** Null when the URL is not a valid URI. */
    public static Uri toUri(URL url) {
        try {
            return Uri.parse(url.toURI().toString());
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
