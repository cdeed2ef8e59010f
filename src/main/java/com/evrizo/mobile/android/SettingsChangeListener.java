/*
 * Callback through which AppSettings.commitChanges reports changed setting key names.
 */
package com.evrizo.mobile.android;

import java.util.Collection;

public abstract interface SettingsChangeListener
{
	public abstract void onSettingsChanged(Collection<String> changedKeys);
}
