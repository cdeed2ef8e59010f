package com.evrizo.mobile.android.ui.fragments

import model.ListItem

/**
 * Every callback takes a nullable item, so implementations must handle null.
 */
interface RecordingActionListener {

    fun onRecordingOpened(item: ListItem?)
    fun onRecordingDeleted(item: ListItem?)
    fun onRecordingShared(item: ListItem?)
    fun onRecordingPlayed(item: ListItem?)
}
