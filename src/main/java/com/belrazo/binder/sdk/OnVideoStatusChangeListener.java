package com.belrazo.binder.sdk;

/** Host-app listener for meet video status changes; kept by MXUICustomizer. */
public interface OnVideoStatusChangeListener {
}
