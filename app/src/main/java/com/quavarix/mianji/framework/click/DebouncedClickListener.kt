/*
 * Wraps a click callback so that any click arriving within 300 ms of the last accepted click is
 * dropped.
 */
package com.quavarix.mianji.framework.click

import android.view.View

class DebouncedClickListener(private val listener: (View?) -> Unit) : View.OnClickListener {

    private val intervalMillis = 300L
    private var lastClickTime = 0L

    override fun onClick(v: View?) {
        val currentClickTime = System.currentTimeMillis()
        val elapsedTime = currentClickTime - lastClickTime
        // Only accepted clicks move the window, so clicks at 0, 200 and 350 ms fire at 0 and 350;
        // a gap of exactly 300 ms is dropped.
        if (elapsedTime > intervalMillis) {
            listener(v)
            lastClickTime = currentClickTime
        }
    }
}
