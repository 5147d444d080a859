/*
 * Static helpers for the legacy android.hardware.Camera API. One computes the preview rotation for
 * the current display rotation. The others pick a Camera.Size from a list by width or aspect
 * ratio, and the ratio picker falls back to the largest-width picker when no size matches.
 */
package com.quavarix.mianji.device

import android.hardware.Camera
import android.view.Surface
import com.quavarix.mianji.AppApplication
import org.jetbrains.anko.windowManager

class CameraUtils {

    companion object {

        fun getCameraDisplayOrientation(cameraId: Int): Int {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(cameraId, info)
            val degree = when (AppApplication.instance.windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            var result: Int
            // Front cameras are mirrored, so the summed angle is inverted: sensor 270 with display
            // 90 gives (270+90)%360=0, then (360-0)%360=0, while a back camera with sensor 90 and
            // display 0 gives (90-0+360)%360=90.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degree) % 360
                result = (360 - result) % 360
            } else {
                result = (info.orientation - degree + 360) % 360
            }
            return result
        }

        fun getPreviewSizeNear1280(params: Camera.Parameters): Camera.Size {
            var index = 0
            var currentMin = 1280
            // Keeps the narrowest size below 1280 wide; if no width is under 1280, index stays 0
            // and the first listed size is returned.
            params.supportedPreviewSizes.forEachIndexed { i, size ->
                if (size.width < currentMin) {
                    currentMin = size.width
                    index = i
                }
            }
            return params.supportedPreviewSizes[index]
        }

        fun getOptimalSizeByRatio(sizes: List<Camera.Size>, ratio: Float): Camera.Size {
            var index = -1
            var currentMax = -1
            for ((i, size) in sizes.withIndex()) {
                // Both orientations match, so with ratio 0.75 both 640x480 and 480x640 qualify,
                // and among matches the widest wins.
                if (size.height.toFloat() / size.width == ratio ||
                        size.width.toFloat() / size.height == ratio) {
                    if (size.width > currentMax) {
                        currentMax = size.width
                        index = i
                    }
                }
            }
            return if (index == -1) getLargestSize(sizes) else sizes[index]
        }

        fun getLargestSize(sizes: List<Camera.Size>): Camera.Size {
            var index = -1
            var currentMax = -1
            // The list must be non-empty, since otherwise index stays -1; ties keep the earliest
            // entry.
            for ((i, size) in sizes.withIndex()) {
                if (size.width > currentMax) {
                    currentMax = size.width
                    index = i
                }
            }
            return sizes[index]
        }
    }

}
