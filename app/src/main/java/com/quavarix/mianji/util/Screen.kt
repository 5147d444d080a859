/*
 * Reads the display size through WindowManager and caches width and height at file level. Also
 * hides the soft keyboard for a view's window.
 */
package com.quavarix.mianji.util

import android.content.Context
import android.graphics.Point
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import org.jetbrains.anko.inputMethodManager

fun Context.getScreenSize(): Point {

    val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val point = Point()
    wm.defaultDisplay.getSize(point)
    return point

}

/**
 * Zero means not yet read. Once set, a value stays for the life of the process, so rotation does
 * not update it.
 */
private var cachedWidth = 0
private var cachedHeight = 0

fun Context.getScreenWidth() : Int{
    if (cachedWidth == 0) {
        cachedWidth = getScreenSize().x
    }
    return cachedWidth
}

fun Context.getScreenHeight() : Int{
    if (cachedHeight == 0) {
        cachedHeight = getScreenSize().y
    }
    return cachedHeight
}

fun Context.hideKeyboard(view: View) {
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
