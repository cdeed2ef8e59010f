/*
 * Adapts androidx lifecycle events to AppLifecycleListener. Start, resume, pause and stop are
 * logged and forwarded one to one; create and destroy are only logged. Each log line includes this
 * handler's hash in hex, so entries from different instances can be told apart.
 */
package com.evrizo.mobile.android

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import logging.Logger2

class DefaultLifecycleHandler(private val appLifecycleListener: AppLifecycleListener) : DefaultLifecycleObserver {

    private val tag = "DefaultLifecycleHandler"

    override fun onCreate(owner: LifecycleOwner) {
        // AppLifecycleListener has no create or destroy callbacks, so these two events are only
        // logged.
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onCreate()")
    }

    override fun onPause(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onPause()")
        appLifecycleListener.onApplicationPaused()
    }

    override fun onStop(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onStop()")
        appLifecycleListener.onApplicationStopped()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onDestroy()")
    }

    override fun onStart(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onStart()")
        appLifecycleListener.onApplicationStarted()
    }

    override fun onResume(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onResume()")
        appLifecycleListener.onApplicationResumed()
    }

}
