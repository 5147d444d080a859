/*
 * Shows a live, blurred copy of the camera preview inside a given layout. initBlur adds a
 * TextureView and then a full-size overlay coloured from R.color.black_7f000000. When that view's
 * surface becomes available, openCamera opens the camera, and when the surface is destroyed,
 * releaseCamera frees it. The camera previews into a separate SurfaceTexture, and its preview
 * callback throttles frames, passes each kept frame through blurFrame (YUV to RGB, blur, then
 * rotate and mirror with matrix) and paints the result onto the TextureView's canvas. initBlur
 * must run first, because textureView is lateinit and both openCamera and the frame callback read
 * it.
 */
package com.quavarix.mianji.view.widget

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import android.support.v4.content.ContextCompat
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout

import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.device.CameraUtils
import com.quavarix.mianji.util.getScreenHeight

import org.jetbrains.anko.backgroundColor

/**
 * 用相机预览帧生成实时模糊的背景
 */
class BlurCameraPreview {
    lateinit var textureView: TextureView

    /**
     * Both are set by openCamera and cleared by releaseCamera, so null means no camera is open.
     */
    private var camera: Camera? = null
    private var surfaceTexture: SurfaceTexture? = null

    //避免每帧渲染（60fps），帧率降至15fps
    val frameInterval = 66
    /**
     * Time in milliseconds of the last frame that was blurred; it starts at 0, so the first frame
     * passes the throttle check.
     */
    var lastFrameTime: Long = 0

    /**
     * Created on first use from the application context and reused for every frame, as are both
     * intrinsics, which work on 4-byte-per-pixel elements.
     */
    val rs: RenderScript by lazy { RenderScript.create(AppApplication.instance) }
    val yuvToRgbIntrinsic by lazy { ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs)) }
    val blurScript by lazy { ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)) }

    /**
     * Built once, on first use: preScale mirrors the bitmap horizontally before postRotate turns
     * it by the display orientation for cameraId, and blurFrame applies it to every output frame.
     */
    val matrix by lazy {
        val matrix = Matrix()
        matrix.postRotate(CameraUtils.getCameraDisplayOrientation(cameraId).toFloat())
        matrix.preScale(-1F, 1F)
        return@lazy matrix
    }
    /**
     * When there is more than one camera, Camera.open receives CAMERA_FACING_FRONT; otherwise it
     * receives CAMERA_FACING_BACK.
     */
    val cameraId by lazy {
        if (Camera.getNumberOfCameras() > 1) {
            Camera.CameraInfo.CAMERA_FACING_FRONT
        } else {
            Camera.CameraInfo.CAMERA_FACING_BACK
        }
    }

    /**
     * The TextureView is added before the overlay, so the overlay draws on top; the optional
     * listener gets each surface event after this class has opened or released the camera for it.
     */
    fun initBlur(blurLayout: ViewGroup, listener: SurfaceTextureListenerAdapter? = null) {
        textureView = TextureView(AppApplication.instance)
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
                listener?.onSurfaceTextureUpdated(surface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
                listener?.onSurfaceTextureSizeChanged(surface, width, height)
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                releaseCamera()
                listener?.onSurfaceTextureDestroyed(surface)
                return false
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
                openCamera()
                listener?.onSurfaceTextureAvailable(surface, width, height)
            }
        }

        blurLayout.addView(textureView)

        val view = FrameLayout(AppApplication.instance)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.backgroundColor = ContextCompat.getColor(AppApplication.instance, R.color.black_7f000000)
        blurLayout.addView(view)
    }

    fun openCamera() {
        val surfaceTexture = SurfaceTexture(10)
        this.surfaceTexture = surfaceTexture
        try {
            camera = Camera.open(cameraId)
            camera?.let { camera ->
                val params = camera.parameters
                val previewSize = CameraUtils.getPreviewSizeNear1280(params)
                params.setPreviewSize(previewSize.width, previewSize.height)
                val matrix = Matrix()
                // One uniform scale maps the preview width onto the screen height: a screen height
                // of 1920 with a preview width of 1280 gives 1.5 on both axes.
                val scale: Float = AppApplication.instance.getScreenHeight().toFloat() / previewSize.width
                matrix.setScale(scale, scale)
                textureView.setTransform(matrix)
                params.pictureFormat = ImageFormat.JPEG

                camera.parameters = params
                // A frame is kept only when more than frameInterval ms have passed since the last
                // kept one: with the last kept frame at 0 ms, frames at 33 and 66 ms are dropped
                // and a frame at 100 ms is blurred.
                camera.setPreviewCallback { bytes, _ ->
                    if (System.currentTimeMillis() - lastFrameTime > frameInterval) {
                        lastFrameTime = System.currentTimeMillis()
                        val bitmap = blurFrame(bytes, previewSize.width, previewSize.height)
                        // The blurred bitmap is drawn straight onto the TextureView's own surface
                        // and recycled once posted, since each frame gets a new bitmap.
                        val canvas = textureView.lockCanvas()
                        canvas.drawBitmap(bitmap, 0F, 0F, null)
                        textureView.unlockCanvasAndPost(canvas)
                        bitmap.recycle()
                    }
                }
                camera.setPreviewTexture(surfaceTexture)
                camera.startPreview()
            }
        } catch (e: Exception) {
            // Any failure while opening or configuring undoes what was set up and leaves camera
            // and surfaceTexture null.
            releaseCamera()
        }
    }

    /**
     * Can run more than once, because each step is null-checked and both fields end null; the
     * preview callback is cleared before the camera is released.
     */
    fun releaseCamera() {
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
        surfaceTexture?.release()
        surfaceTexture = null
    }

    //preview data byteArray 转 Bitmap
    fun blurFrame(data: ByteArray, width: Int, height: Int): Bitmap {
        // The input is a one-dimensional byte allocation as long as the raw preview buffer, and
        // the intrinsic decodes it into a width-by-height RGBA allocation; all allocations are
        // created anew on each call.
        val yuvType = Type.Builder(rs, Element.U8(rs)).setX(data.size)
        val allocationIn = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT)
        val rgbaType = Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height)
        val allocationOut = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT)
        allocationIn.copyFrom(data)
        yuvToRgbIntrinsic.setInput(allocationIn)
        yuvToRgbIntrinsic.forEach(allocationOut)

        // ARGB_8888 gives the U8_4 element that the blur script writes.
        val bmpout = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val aout = Allocation.createFromBitmap(rs, bmpout)

        // Radius 20 is applied to the full preview-size frame, before it is rotated or mirrored.
        blurScript.setRadius(20f)
        blurScript.setInput(allocationOut) // blur out
        blurScript.forEach(aout) // blur bmp

        aout.copyTo(bmpout)

        // Returns a new bitmap transformed by matrix; with a 90-degree orientation, a 1280x720
        // frame comes out 720x1280.
        return Bitmap.createBitmap(bmpout, 0, 0, bmpout.width, bmpout.height, matrix, false)
    }

    /**
     * A no-op base, so callers override only the surface events they need; its destroyed handler
     * returns false, like the one in initBlur.
     */
    open class SurfaceTextureListenerAdapter : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
            return false
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        }
    }
}
