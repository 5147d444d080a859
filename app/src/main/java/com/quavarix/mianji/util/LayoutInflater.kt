/*
 * Inflates a layout with this ViewGroup as parent, so its layout params apply, without attaching
 * by default.
 */
package com.quavarix.mianji.util

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.appInflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
}
