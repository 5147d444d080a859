/*
 * Takes a profile photo through the camera screen from edit profile, and checks that the camera is
 * released in the background and opened again on return. The first test sets up two shadow cameras
 * and an accelerometer. It fills edit profile, opens the camera screen from the intent edit
 * profile started, and delivers a JPEG by calling the camera's stored callback. It then checks the
 * saved avatar file, the fields kept on return, the upload on save, and the header shown once the
 * profile is complete.
 */
package com.quavarix.mianji.profile

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.ticketKey
import com.quavarix.mianji.ui.media.activity.CameraActivity
import com.quavarix.mianji.ui.user.activity.EditProfileActivity
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Native graphics mode is set on the next line, so Bitmap compress and decode produce and read
 * real JPEG data.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {

    @Test
    fun aPhotoFromTheFrontCameraBecomesTheAvatarThatEditProfileUploads() {
        TestServer.signIn()
        val context = AppApplication.instance
        // Id 0 faces back and id 1 faces front, and both report orientation 270.
        for ((id, facing) in listOf(0 to Camera.CameraInfo.CAMERA_FACING_BACK, 1 to Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing; it.orientation = 270 })
        }
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The accelerometer is added so the camera screen has a sensor to read the phone's
        // orientation from.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)

        // edit profile: a nickname is typed and a birthday picked before the photo is taken
        val editController = Robolectric.buildActivity(EditProfileActivity::class.java).setup()
        val edit = editController.get()
        edit.findViewById<EditText>(R.id.nickNameEditText).setText("Cam")
        // Tapping the birthday row opens a date picker, which is filled and confirmed below.
        edit.findViewById<View>(R.id.birthdayLayout).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(1995, 0, 20)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling runs the picker's callback so the chosen date reaches the screen.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        edit.findViewById<View>(R.id.avatarImageView).performClick()
        // Pausing edit profile is what the platform does when the camera screen covers it.
        editController.pause()

        // Built with the intent edit profile started, so the result goes back to that screen.
        val cameraScreen = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(edit).nextStartedActivity).setup().get()
        // The switch control is visible because two cameras are registered.
        assertEquals(View.VISIBLE, cameraScreen.findViewById<View>(R.id.switchCameraImageView).visibility)
        val textureView = cameraScreen.findViewById<TextureView>(R.id.textureView)
        // Making the surface available is what makes the screen open a camera and start its
        // preview.
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 480)
        val camera = cameraScreen.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(cameraScreen) as Camera
        // The screen opened id 1, the front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(camera).isPreviewing)

        // the phone is held turned a quarter to the left; the shutter asks for a JPEG rotated to match
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(floatArrayOf(9.8f, 0f, 0f)).build())
        cameraScreen.findViewById<View>(R.id.takePictureButton).performClick()
        assertEquals("180", camera.parameters.get("rotation"))
        // the device delivers the shot to the JPEG callback that takePicture handed it
        val shot = ByteArrayOutputStream().also {
            // A 300x400 bitmap is compressed at quality 90 to make the shot's bytes.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The callback the screen passed to takePicture is read from the camera's private field
        // and called directly.
        val jpegCallback = Camera::class.java.getDeclaredField("mJpegCallback").apply { isAccessible = true }.get(camera) as Camera.PictureCallback
        jpegCallback.onPictureTaken(shot, camera)
        assertTrue(cameraScreen.isFinishing)

        val user = context.localStore.getCurrentUser(Realm.getDefaultInstance())!!
        val photo = File(user.avatarImage!!.localImagePath!!.removePrefix("file://"))
        val saved = photo.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The first two bytes are checked as well as decoding, which fixes the format the screen
        // writes.
        assertEquals(listOf(0xFF, 0xD8), photo.readBytes().take(2).map { it.toInt() and 0xFF })
        // The 300x400 shot is saved as 300x300, cut square to its shorter side.
        assertEquals(300 to 300, saved.width to saved.height)

        // back on edit profile the typed fields stay, and save uploads the photo first
        editController.resume()
        assertEquals("Cam", edit.findViewById<EditText>(R.id.nickNameEditText).text.toString())
        assertEquals("1995-01-20", edit.findViewById<TextView>(R.id.birthdayTextView).text.toString())
        edit.findViewById<View>(R.id.saveButton).performClick()
        // The screen finishes after the save round trip, including the photo upload.
        TestServer.waitFor { edit.isFinishing }
        // Reads the profile back from the server with the stored ticket, to check the saved
        // nickname and the avatar.
        val onServer = TestServer.call("/user/profile/view", context.localStore.getString(ticketKey))["user"].asJsonObject
        assertEquals("Cam", onServer["nickname"].asString)
        assertTrue(onServer.has("avatarImage"))

        // the profile is complete now: edit profile shows its edit header
        val again = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        // With nickname, birthday and avatar set, edit profile shows the edit title, save label
        // and re-auth message.
        assertEquals(listOf(R.string.edit_profile, R.string.save, R.string.change_avatar_need_auth_again).map { again.getString(it) },
                listOf(R.id.titleTextView, R.id.saveButton, R.id.messageTextView).map { again.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun theCameraIsLetGoInTheBackgroundAndTakenAgainOnReturn() {
        // A single camera is enough here, since only the release and reopen are checked.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        controller.get().findViewById<TextureView>(R.id.textureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 480)
        val camera = CameraActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }
        val first = camera.get(controller.get()) as Camera
        // Pausing must release the camera, so the screen does not hold it in the background.
        controller.pause()
        assertTrue(shadowOf(first).isReleased)
        controller.resume()
        // The field is read again after resume because the screen opens a camera again; that
        // camera is previewing.
        assertTrue(shadowOf(camera.get(controller.get()) as Camera).isPreviewing)
    }
}
