/*
 * Callback contract through which app-wide start, resume, pause and stop transitions are
 * delivered.
 */
package com.evrizo.mobile.android

interface AppLifecycleListener {
    fun onApplicationStarted()
    fun onApplicationResumed()
    fun onApplicationPaused()
    fun onApplicationStopped()
}
