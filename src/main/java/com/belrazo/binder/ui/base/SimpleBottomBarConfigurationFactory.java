package com.belrazo.binder.ui.base;

/** Implemented by fragments that want the host's bottom bar; null leaves the stub untouched. */
public interface SimpleBottomBarConfigurationFactory {

    SimpleBottomBarConfiguration getBottomBarConfiguration(boolean isRootView);
}
