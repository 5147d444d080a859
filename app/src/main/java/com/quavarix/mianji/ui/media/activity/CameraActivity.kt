/*
 * Shows a square camera preview, captures a photo, and saves a centered square crop of it as the
 * current user's avatar before closing. onCreate turns on the orientation listener, picks the
 * first camera and installs the texture listener. Once the surface exists, openCamera configures
 * and starts the camera on it, and pause, resume or the switch button release and reopen it. The
 * shutter sets the capture rotation from the last device orientation. The JPEG callback then
 * decodes and mirrors the photo, shows it and passes it to saveCenterCroppedPhoto, which writes
 * the file, records it and finishes.
 */
package com.quavarix.mianji.ui.media.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.view.OrientationEventListener
import android.view.TextureView
import android.view.View
import com.quavarix.mianji.R
import com.quavarix.mianji.device.CameraUtils
import com.quavarix.mianji.device.ToastHelper
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.ui.BaseActivity
import com.quavarix.mianji.util.StoragePaths
import com.quavarix.mianji.util.getScreenWidth
import com.quavarix.mianji.util.setOnClick
import kotlinx.android.synthetic.main.activity_camera.*
import java.io.File
import java.io.FileOutputStream

class CameraActivity : BaseActivity() {

    companion object Starter {
        /**
         * Starts the activity, then asks BaseActivity to apply the enter animation on the calling
         * context right after the start call.
         */
        fun start(context: Context): Unit {
            context.startActivity(Intent(context, CameraActivity::class.java))
            BaseActivity.pendingTransition(context, R.anim.inputmethod_type_dialog, R.anim.hold)
        }
    }

    /**
     * Null whenever no camera is held: openCamera sets it and releaseCamera clears it, so every
     * use goes through safe calls.
     */
    private var camera: Camera? = null
    /**
     * Index of the current camera, 0 or 1. toggleCameraFacing flips it, and decodeCapturedPhoto
     * compares it with frontCameraId to decide on mirroring.
     */
    private var cameraId: Int = 0
    private var previewBitmap: Bitmap? = null
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Latest device orientation in degrees from orientationListener, read when the shutter is
     * pressed.
     */
    private var orientation: Int = 0
    private var orientationListener: OrientationEventListener? = null
    private val frontCameraId: Int = 1
    /**
     * Upper bound in pixels for the decoded width and for the side of the saved square.
     */
    private var maxSize: Int = 1242
    /**
     * Shows the hint text only while no face is detected; the visibility checks skip setting a
     * state that is already in place.
     */
    private val faceListener: Camera.FaceDetectionListener = object : Camera.FaceDetectionListener {
        override fun onFaceDetection(faces: Array<out Camera.Face>, camera: Camera) {
            if (faces.size > 0) {
                if (faceDetectTextView.visibility == View.VISIBLE) {
                    faceDetectTextView.visibility = View.INVISIBLE
                }
            } else {
                if (faceDetectTextView.visibility == View.INVISIBLE) {
                    faceDetectTextView.visibility = View.VISIBLE
                }
            }
        }
    }
    /**
     * Width to height ratio used both to choose preview and picture sizes and to stretch the
     * preview in initTextureView.
     */
    private val aspectRatio: Float = 3.0f / 4.0f

    override fun onCreate(savedInstanceState: Bundle?): Unit {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_camera)
        setPendingTransition(R.anim.hold, R.anim.inputmethod_type_dialog_close)

        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                this@CameraActivity.orientation = orientation
            }

        }
        orientationListener?.enable()

        // With two or more cameras the front one, index 1, is used first; otherwise index 0.
        cameraId = if (Camera.getNumberOfCameras() > 1) frontCameraId else 0

        initTextureView()
        bindControls()
    }


    override fun onResume() {
        super.onResume()
        // The camera let go in onPause is opened again on the preview surface, once there is one.
        surfaceTexture?.let { openCamera(it, cameraId) }
    }

    override fun onPause() {
        // The camera is freed on every pause and reopened in onResume while the surface still
        // exists.
        releaseCamera()
        super.onPause()
    }

    override fun onDestroy() {
        orientationListener?.disable()
        super.onDestroy()
    }

    fun initTextureView(): Unit {
        // Determine view height.
        textureView.layoutParams.height = getScreenWidth()

        // Determine preview height & position.
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int): Unit {
                // Worked example: with a 1080 px screen width, previewHeight is 1080 / 0.75 =
                // 1440. The preview is stretched vertically by 4/3 and shifted up by (1440 - 1080)
                // / 2 = 180 px, so the middle 1080 px of the 3:4 frame fill the square view.
                val ratio = aspectRatio
                val squareHeight = this@CameraActivity.getScreenWidth()
                val previewHeight = squareHeight / ratio
                val offsetY = (previewHeight - squareHeight) / 2.0f
                val matrix = Matrix()
                matrix.setScale(1.0f, 1 / ratio)
                matrix.postTranslate(0.0f, -offsetY)
                textureView.setTransform(matrix)

                // Kept so onResume and the switch button can reopen a camera on the same surface.
                surfaceTexture = surface
                openCamera(surfaceTexture, cameraId)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int): Unit {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
                releaseCamera()
                // Cleared so onResume does not try to open a camera on a destroyed surface.
                surfaceTexture = null
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture?): Unit {
            }
        }
        switchCameraImageView.visibility = if (Camera.getNumberOfCameras() > 1) View.VISIBLE else View.INVISIBLE
    }

    fun openCamera(texture: SurfaceTexture?, cameraIndex: Int): Unit {
        try {
            // Orientation, sizes and format are applied before startPreview. The parameters are
            // read again afterwards to learn whether face detection is supported.
            camera = Camera.open(cameraIndex)
            camera?.let { camera ->
                camera.setDisplayOrientation(CameraUtils.getCameraDisplayOrientation(cameraIndex))

                val parameters = camera.parameters
                val previewSizes = parameters.supportedPreviewSizes
                val optimalPreviewSize = CameraUtils.getOptimalSizeByRatio(previewSizes, aspectRatio)
                parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height)


                val captureSizes = parameters.supportedPictureSizes
                val optimalCaptureSize = CameraUtils.getOptimalSizeByRatio(captureSizes, aspectRatio)
                parameters.setPictureSize(optimalCaptureSize.width, optimalCaptureSize.height)
                parameters.pictureFormat = ImageFormat.JPEG

                camera.parameters = parameters

                camera.setPreviewTexture(texture)

                camera.startPreview()

                val numberOfFaces = camera.parameters.maxNumDetectedFaces

                // Face detection starts only when the camera reports it can find at least one
                // face.
                if (numberOfFaces > 0) {
                    camera.setFaceDetectionListener(faceListener)
                    camera.startFaceDetection()
                }
            }
        } catch (e: Exception) {
            // Any failure while opening or configuring the camera ends here with a toast.
            ToastHelper.showToastRes(R.string.camera_init_failure)
        }
    }

    fun releaseCamera(): Unit {
        // The face listener is detached before release so no callback reaches the views after the
        // camera is gone.
        camera?.let { camera ->
            camera.setFaceDetectionListener(null)
            camera.release()
        }
        camera = null
    }

    /**
     * Called from the picture callback; it shows the decoded bitmap, then saves it, which also
     * closes the screen.
     */
    fun showPreview(): Unit {
        previewImageView.let { imageView ->
            imageView.visibility = View.VISIBLE
            imageView.setImageBitmap(previewBitmap)
            log({ "width: ${previewBitmap?.width}  height: ${previewBitmap?.height}" })
        }
        saveCenterCroppedPhoto(previewBitmap)
    }

    fun bindControls(): Unit {
        takePictureButton.setOnClick {
            switchCameraImageView.visibility = View.INVISIBLE
            takePictureLoadingLayout.visibility = View.VISIBLE
            val parameters = camera?.parameters
            // Rotation is set from the current orientation just before capture so the JPEG comes
            // out upright.
            parameters?.setRotation(calculateDisplayRotation(cameraId, orientation))
            camera?.parameters = parameters
            camera?.takePicture(null, null, null, object : Camera.PictureCallback {
                override fun onPictureTaken(bytes: ByteArray, camera: Camera?) {
                    // Stopping the preview keeps the captured frame on screen.
                    camera?.stopPreview()
                    previewBitmap = decodeCapturedPhoto(bytes, maxSize)
                    showPreview()
                }
            })
        }

        backToPreviewButton.setOnClick {
            // Restarts the preview and restores the capture controls. The face hint starts hidden,
            // and the face listener shows it again if no face is seen.
            camera?.startPreview()
            previewImageView.visibility = View.INVISIBLE
            backToPreviewButton.visibility = View.INVISIBLE
            takePictureButton.visibility = View.VISIBLE
            switchCameraImageView.visibility = View.VISIBLE
            faceDetectTextView.visibility = View.INVISIBLE
            takePictureLoadingLayout.visibility = View.INVISIBLE
        }

        closeImageView.setOnClick {
            finish()
        }

        switchCameraImageView.setOnClick {
            // The current camera is released before toggleCameraFacing picks and opens the other
            // one.
            releaseCamera()

            openCamera(surfaceTexture, toggleCameraFacing())
        }
    }

    fun calculateDisplayRotation(cameraIndex: Int, degrees: Int): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraIndex, info)

        // Rounds to the nearest multiple of 90: 100 gives (145 / 90) * 90 = 90, 350 gives 360, and
        // -1 gives 0.
        var rotation = (((degrees + 45) / 90) * 90)
        // Front cameras subtract the device rotation and back cameras add it. For example, a
        // sensor orientation of 270 with rotation 90 gives 180 on the front camera, and 90 with
        // rotation 90 gives 180 on the back camera.
        rotation =
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                (info.orientation - rotation + 360) % 360
            } else {
                (info.orientation + rotation) % 360
            }
        return rotation
    }

    fun decodeCapturedPhoto(bytes: ByteArray, maxSize: Int): Bitmap {
        val options = BitmapFactory.Options()
        // This first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        // Downsample wide photos so the decoded width stays near maxSize.
        if (options.outWidth > maxSize) {
            // The quotient of width over maxSize is raised by one when it is odd. A 4032 px width
            // gives 3 + 1 = 4, about 1008 px, and a 3000 px width gives 2, which is 1500 px.
            options.inSampleSize = options.outWidth / maxSize % 2 + options.outWidth / maxSize
        }

        options.inJustDecodeBounds = false
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

        // Mirror photos from the front camera.
        if (cameraId == frontCameraId) {
            val matrix = Matrix()
            matrix.preScale(-1.0f, 1.0f)
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
        }

        return bitmap
    }

    fun saveCenterCroppedPhoto(bitmap: Bitmap?): Unit {
        bitmap?.let {
            var croppedBitmap: Bitmap? = null
            // Takes the centered square of the shorter side; a 1500 x 2000 bitmap yields a 1500
            // square starting 250 px down.
            if (it.width > it.height) {
                croppedBitmap = Bitmap.createBitmap(it, (it.width - it.height) / 2, 0, it.height, it.height)
            } else {
                croppedBitmap = Bitmap.createBitmap(it, 0, (it.height - it.width) / 2, it.width, it.width)
            }

            // The crop is square, so both sides exceed maxSize together: a 1500 square is scaled
            // to 1242, and smaller ones stay as they are.
            if (croppedBitmap!!.height > maxSize && croppedBitmap.width > maxSize) {
                croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, maxSize, maxSize, false)
            }

            // Named by the current time in milliseconds inside the image directory, then written
            // as JPEG at quality 90.
            val imageFile = File(StoragePaths.ensureImageDir()?.path + File.separator + System.currentTimeMillis() + StoragePaths.jpegExtension)
            val fos = FileOutputStream(imageFile)
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.close()

            // The file path goes onto the current user's avatar in a Realm transaction. The screen
            // closes even when there is no current user.
            val currentUser = localStore.getCurrentUser(realm = getRealm())
            currentUser?.let { user ->
                getRealm().executeTransaction(AvatarImageUpdater(user, imageFile, this@CameraActivity))
            }
            finish()
        }
    }

    fun toggleCameraFacing(): Int {
        // Alternates between 0 and 1 and stores the result so later rotation and mirroring follow
        // the new camera.
        cameraId = (cameraId + 1) % 2
        return cameraId
    }
}
