/*
 * Infers soft keyboard visibility on each layout pass. It treats a root-to-view height gap larger
 * than the content frame's top offset as a shown keyboard. onKeyboardShown fires once per change,
 * but onKeyboardHidden fires on every hidden layout.
 */
package com.quavarix.mianji.view.c

import android.view.View
import android.view.ViewTreeObserver
import android.view.Window

abstract class KeyboardVisibilityListener(private val window: Window, private val rootView: View) : ViewTreeObserver.OnGlobalLayoutListener {

    private var keyboardVisible = false

    override fun onGlobalLayout() {
        val heightDiff = rootView.rootView.height - rootView.height
        val contentViewTop = window.findViewById<View>(Window.ID_ANDROID_CONTENT).top

        // For example, a root of 1920, a view of 1200 and a content top of 75 count as shown.
        if (heightDiff <= contentViewTop) {
            keyboardVisible = false
            onKeyboardHidden()
        } else if (!keyboardVisible) {
            keyboardVisible = true
            onKeyboardShown()
        }
    }

    abstract fun onKeyboardShown()

    abstract fun onKeyboardHidden()
}
