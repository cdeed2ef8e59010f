package com.belrazo.binder.ui.base;

/**
 * Implemented by fragments that want the host's action bar. MXActivity asks for a configuration
 * each time the back stack changes; null leaves the bar as it is.
 */
public interface SimpleBarConfigurationFactory {

    SimpleBarConfiguration getBarConfiguration(boolean isRootView);
}
