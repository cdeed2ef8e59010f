package com.belrazo.binder.sdk;

/** Host-app listener for meet VoIP status changes; kept by MXUICustomizer. */
public interface OnVoipStatusChangeListener {
}
