/*
 * Drives the real app under Robolectric, following activity starts until the app settles. run
 * starts the stub server first, then opens the launcher activity. It repeatedly sleeps, advances
 * the main looper and checks for a newly started activity, opening each one it finds. When twenty
 * rounds in a row start nothing, it reports the last opened screen. open builds any activity from
 * an intent's component, and texts walks the view tree for visible text.
 */
package com.quavarix.mianji

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The program's start under Robolectric, not a test: it starts the stub server, opens the launcher activity that the
 * manifest names, follows the screens the app opens until it rests, then prints the open screen with its texts and
 * saves a picture of it to app/target/screen.png. Run it with `bash start.sh`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun run() {
        TestServer.start()
        val app = RuntimeEnvironment.getApplication()
        var activity = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // quiet counts rounds in a row that start no new activity. Twenty rounds means at least 2
        // seconds of real sleep and 10 seconds of looper time.
        var quiet = 0
        while (quiet < 20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // Starts made through the application context are recorded on the application's
            // shadow, not on the activity's, so both are checked.
            val next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            // Any new screen resets the count, so the loop ends only after twenty rounds with no
            // change.
            if (next == null) quiet++ else { activity = open(next); quiet = 0 }
        }
        println("Open screen: ${activity.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val root = activity.window.decorView
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured view still gets a 1
        // by 1 picture.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the file lands under the working directory's target folder.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${File("target/screen.png").absolutePath}")
    }

    /**
     * The class name comes from the intent, so the cast to an activity class cannot be checked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * A hidden view hides its whole subtree. Blank texts are dropped, and other leaf views give
     * nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
