/*
 * Callback contract for receiving a bundle when ready and when changed.
 */
package com.evrizo.mobile.android.ui.fragments

import android.os.Bundle

public interface PlaybackHost {
  public fun onBundleReady(bundle: Bundle)

  public fun onBundleChanged(bundle: Bundle)
}
