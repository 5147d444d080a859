/*
 * Robolectric test of chat images: picking one from the media store, taking a photo with the
 * camera tile, sending, full-screen viewing, address fallback and a photo that cannot be decoded.
 * MediaStoreProvider is registered under the media authority and answers the images query with one
 * row whose file photo writes on each query. The IO scheduler is replaced by a TestScheduler, so
 * each send first shows its Sending state and uploads only when triggerActions runs. After each
 * test the RxJava hooks are reset, so later tests get the normal IO scheduler back.
 */
package com.quavarix.mianji.chat

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quavarix.mianji.AppApplication
import com.quavarix.mianji.R
import com.quavarix.mianji.TestServer
import com.quavarix.mianji.constants.imageIdKey
import com.quavarix.mianji.data.chat.model.ChatMessageModel
import com.quavarix.mianji.ui.media.activity.ViewImageActivity
import com.quavarix.mianji.util.StoragePaths
import com.quavarix.mianji.util.appLoad
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowEnvironment
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.File
import java.time.Duration

/** The device's media store: one JPEG row in the "Camera" bucket. */
class MediaStoreProvider : ContentProvider() {
    /**
     * Returning true reports the provider as loaded.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? {
        // Only the external images URI gets rows, and any other query gets null.
        if (uri != MediaStore.Images.Media.EXTERNAL_CONTENT_URI) return null
        val m = MediaStore.Images.Media::class.java
        return MatrixCursor(arrayOf("_id", "bucket_display_name", "_data", "_display_name", "mime_type", "date_modified")).apply {
            // Each query rewrites filesDir/photo.jpg, so the row's path always points at a real
            // JPEG.
            addRow(arrayOf(7, "Camera", photo(File(context!!.filesDir, "photo.jpg")).path, "photo.jpg", "image/jpeg", 1000))
        }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Writes a small 40 by 30 JPEG at quality 90, creating parent folders first. It returns the same
 * file so a call can be used inline.
 */
fun photo(file: File): File {
    file.parentFile.mkdirs()
    file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

@RunWith(RobolectricTestRunner::class)
class ChatImageTest {
    @After
    fun resetIo() = RxJavaHooks.reset()

    @Test
    fun pickFromMediaStoreOrCameraSendAndView() {
        TestServer.signIn()
        val (_, otherUser) = TestServer.otherUser()
        // media is MediaStore's authority, so the app's media store queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // The app sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val io = TestScheduler()
        // Every Schedulers.io() user now gets io, and its work waits until triggerActions.
        RxJavaHooks.setOnIOScheduler { io }
        val chat = openChat(otherUser["id"].asString)
        fun openPicker(): RecyclerView {
            // The pause keeps successive clicks apart in real time, because clicks go through
            // DebouncedClickListener.
            Thread.sleep(350)
            chat.findViewById<View>(R.id.sendImageButton).performClick()
            TestServer.waitFor { true }
            chat.findViewById<View>(R.id.photoPickerTextView).performClick()
            // Two children means the camera tile at index 0 and the single media store photo at
            // index 1.
            TestServer.waitFor { chat.findViewById<RecyclerView>(R.id.mediaPickerRecyclerView)?.childCount == 2 }
            return chat.findViewById(R.id.mediaPickerRecyclerView)
        }
        fun sent() = rows(chat).map { it.getItem() as ChatMessageModel }

        val grid = openPicker()
        // The folder name shown comes from the row's bucket_display_name.
        assertEquals("Camera", chat.findViewById<TextView>(R.id.directoryNameView).text.toString())
        grid.getChildAt(1).performClick()
        TestServer.waitFor { true }
        // After a pick the picker is gone and no fragment is left on the back stack.
        assertEquals(0, chat.supportFragmentManager.backStackEntryCount)
        val preview = sent().single()
        assertEquals(listOf("Sending", "file://" + File(chat.filesDir, "photo.jpg").path), listOf(preview.state, preview.localImagePath))
        // Runs the held upload and send on the test scheduler.
        io.triggerActions()
        TestServer.waitFor { sent().single().state == "Success" }
        val uploads = StoragePaths.ensureImageDir()!!.canonicalPath
        // Every open descriptor under /proc/self/fd is resolved, and none may point into the
        // upload folder once the send is done.
        assert(File("/proc/self/fd").listFiles()!!.none { it.canonicalPath.startsWith(uploads) }) { "the upload left its file open" }
        val message = sent().single()
        // Once sent, the message has a server image id and still keeps the local path it was shown
        // with.
        assert(message.image!!.id != null && message.localImagePath == preview.localImagePath)

        // a tap on the image opens it full screen
        rows(chat).single().itemView.findViewById<View>(R.id.imageCoverLayout).performClick()
        // The tap only records the start, so the intent is read from the shadow and built by hand
        // below.
        val view = shadowOf(chat).nextStartedActivity
        assertEquals(message.image!!.id, view.getStringExtra(imageIdKey))
        val full = Robolectric.buildActivity(ViewImageActivity::class.java, view).setup().get()
        assertEquals(message.image!!.id, full.imageModel!!.id)

        // an image whose first address fails loads from the next one
        val fallback = ImageView(chat).apply { layout(0, 0, 40, 30) }
        // The list starts with an address the server does not serve, followed by the message's
        // real addresses at 40 by 30.
        fallback.appLoad(listOf(TestServer.URL + "/file/image/none/40x30") + message.image!!.getUrlList(40, 30)!!, "fallback")
        // Picasso hands its results on after a short delay on its own looper
        TestServer.waitFor { shadowOf(chat.mainLooper).idleFor(Duration.ofMillis(250)); fallback.drawable != null }

        // the camera tile: the photo comes back through the capture intent
        openPicker().getChildAt(0).performClick()
        // The camera tile starts the capture for a result, so it is read as a started-for-result
        // intent.
        val capture = shadowOf(chat).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The photo is written to the EXTRA_OUTPUT path the app chose, where a camera would save
        // it.
        val shot = photo(File(capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
        // The reply intent is empty, so the app must read the photo from its own output path.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        io.triggerActions()
        // The camera photo is sent as a second message and must also reach Success.
        TestServer.waitFor { sent().size == 2 && sent()[1].state == "Success" }
        assertEquals("file://" + shot.path, sent()[1].localImagePath)
        assertEquals(0, chat.supportFragmentManager.backStackEntryCount)

        // a photo that does not decode: its placeholder shows as failed
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        openPicker().getChildAt(0).performClick()
        val bad = shadowOf(chat).nextStartedActivityForResult
        File(bad.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeText("not an image")
        shadowOf(chat).receiveResult(bad.intent, Activity.RESULT_OK, Intent())
        // No triggerActions runs here: the third message reaches its state without the held IO
        // work.
        TestServer.waitFor { sent().size == 3 }
        assertEquals("Failure", sent()[2].state)
    }
}
