/*
 * Gives views a click helper that routes each click through DebouncedClickListener and never calls
 * the listener with a null view.
 */
package com.quavarix.mianji.util

import android.view.View
import com.quavarix.mianji.framework.click.DebouncedClickListener

fun View.setOnClick(listener: (View) -> Unit) {
    // Replaces any existing click listener with a debounced wrapper.
    setOnClickListener(DebouncedClickListener { it?.let(listener) })

}
