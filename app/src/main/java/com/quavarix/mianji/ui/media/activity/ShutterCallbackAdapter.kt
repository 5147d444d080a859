/*
 * Wraps a no-argument Kotlin function as a Camera.ShutterCallback and calls it on each shutter
 * event.
 */
package com.quavarix.mianji.ui.media.activity

import android.hardware.Camera

internal class ShutterCallbackAdapter(private val callback: () -> Unit) : Camera.ShutterCallback {
    override fun onShutter() {
        callback()
    }
}
