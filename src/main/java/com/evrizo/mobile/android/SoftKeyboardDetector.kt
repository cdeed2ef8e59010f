/*
 * Infers whether the soft keyboard is open by comparing the root view's height with the visible
 * window frame on each global layout pass. Listeners are notified only when the inferred state
 * flips. The primary constructor attaches the detector as a layout listener right away. The
 * Context constructor also converts the threshold from dp to pixels. Removing the last listener
 * detaches the detector, and adding a first listener attaches it again.
 */
package com.evrizo.mobile.android

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver

class SoftKeyboardDetector : ViewTreeObserver.OnGlobalLayoutListener {
    interface Listener {
        fun onKeyboardShown(keyboardHeight: Int)
        fun onKeyboardHidden()
    }

    private val listeners: MutableList<Listener> = ArrayList()
    private val activityRootView: View
    private var keyboardVisible = false
    /**
     * Treated as pixels by the primary constructor and as dp by the Context constructor. For
     * example, at density 2.0 it becomes 200 px.
     */
    private var threshold = 100.0f
    private var keyboardHeight = 0

    constructor(activityRootView: View, keyboardVisible: Boolean) {
        this.activityRootView = activityRootView
        this.keyboardVisible = keyboardVisible
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this)
    }

    constructor(context: Context, activityRootView: View) : this(activityRootView, false) {
        threshold = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, threshold, context.getResources().getDisplayMetrics()
        )
    }

    private fun notifyKeyboardHidden() {
        for (listener in listeners) {
            listener.onKeyboardHidden()
        }
    }

    private fun notifyKeyboardShown(aKeyboardHeight: Int) {
        // The height is stored before the loop, so each listener receives the same value.
        keyboardHeight = aKeyboardHeight
        for (listener in listeners) {
            listener.onKeyboardShown(keyboardHeight)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
        }
    }

    fun addListener(listener: Listener) {
        if (!listeners.contains(listener)) {
            if (listeners.isEmpty()) {
                val observer = activityRootView.getViewTreeObserver()
                // Removing first keeps the detector from being registered twice, since the
                // constructor already registered it.
                observer.removeOnGlobalLayoutListener(this)
                observer.addOnGlobalLayoutListener(this)
            }
            listeners.add(listener)
        }
    }

    override fun onGlobalLayout() {
        val r = Rect()

        activityRootView.getWindowVisibleDisplayFrame(r)
        // Example: a root height of 2000 with a frame from top 0 to bottom 1200 gives 800. That is
        // above a threshold of 100, so listeners are told the keyboard is shown with height 800.
        var heightDiff: Int = (activityRootView.getRootView().getHeight() - (r.bottom - r.top))
        if (!keyboardVisible && heightDiff > threshold) {
            // if more than "threshold" pixels, its probably a keyboard...
            keyboardVisible = true
            notifyKeyboardShown(heightDiff)
        } else if (keyboardVisible && heightDiff < threshold) {
            keyboardVisible = false
            notifyKeyboardHidden()
        }
    }
}
