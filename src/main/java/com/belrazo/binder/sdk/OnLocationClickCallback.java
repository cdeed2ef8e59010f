package com.belrazo.binder.sdk;

/** Host-app callback for a click on a location page; kept by MXUICustomizer. */
public interface OnLocationClickCallback {
}
