/*
 * Wraps a Kotlin function as a Camera.PictureCallback and passes each picture's bytes and camera
 * straight through.
 */
package com.quavarix.mianji.ui.media.activity

import android.hardware.Camera

internal class PictureCallbackAdapter(private val callback: (data: ByteArray?, camera: Camera?) -> Unit) : Camera.PictureCallback {
    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        callback(data, camera)
    }
}
