/*
 * Callbacks for four room actions: opening, deleting or leaving, showing details and joining. Each
 * gets the affected list item, which may be null.
 */
package com.evrizo.mobile.android.ui.fragments

import model.ListItem

interface RoomActionListener {

    fun onRoomOpened(item: ListItem?)
    fun onRoomDeletedOrLeft(item: ListItem?)
    fun onRoomDetailsShown(item: ListItem?)
    fun onRoomJoined(item: ListItem?)
}
