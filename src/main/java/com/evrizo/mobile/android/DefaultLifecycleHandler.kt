package com.evrizo.mobile.android

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.evrizo.mobile.android.logging.Logger2

/**
 * Forwards the pause, stop, start and resume callbacks to the listener; the create and destroy
 * callbacks only log. Each log line carries this instance's hash so that several handlers can be
 * told apart.
 */
class DefaultLifecycleHandler(private val appLifecycleListener: AppLifecycleListener) : DefaultLifecycleObserver {

    private val tag = "DefaultLifecycleHandler"

    /**
     * Logs only, because AppLifecycleListener has no method for this event.
     */
    override fun a(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onCreate()")
    }

    override fun b(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onPause()")
        appLifecycleListener.onApplicationPaused()
    }

    override fun c(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onStop()")
        appLifecycleListener.onApplicationStopped()
    }

    override fun d(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onDestroy()")
    }

    override fun e(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onStart()")
        appLifecycleListener.onApplicationStarted()
    }

    override fun g(owner: LifecycleOwner) {
        Logger2.d(tag, "@${Integer.toHexString(hashCode())}: Lifecycle onResume()")
        appLifecycleListener.onApplicationResumed()
    }

}
