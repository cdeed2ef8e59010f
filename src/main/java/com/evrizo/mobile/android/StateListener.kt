/*
 * Callback contract that receives a boolean state through onStateChanged.
 */
package com.evrizo.mobile.android

interface StateListener {
    fun onStateChanged(state: Boolean)
}
