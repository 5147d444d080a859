/*
 * Counts down on a background thread, lowering remaining by interval on each pass and posting
 * onTick (elapsed), onUpdate (remaining) and finally onFinish to the UI thread.
 */
package com.quavarix.mianji.device

import com.quavarix.mianji.AppApplication
import org.jetbrains.anko.runOnUiThread
import kotlin.concurrent.thread

class CountdownTimer(val interval: Long, private val total: Long,
                     val callback: CountdownCallback) {
    var isRunning = true
        private set
    var remaining = total
        private set

    fun start() {
        thread {
            while (isRunning) {
                val left = remaining
                AppApplication.instance.runOnUiThread {
                    callback.onTick(total - left)
                    callback.onUpdate(left)
                }
                // With total 3000 and interval 1000, ticks report 3000, 2000 and 1000 left; the
                // third decrement reaches 0, so onFinish follows without another sleep.
                onTick(remaining - interval)
                if (remaining <= 0) {
                    AppApplication.instance.runOnUiThread {
                        callback.onFinish()
                    }
                    break
                }
                Thread.sleep(interval)
            }
        }
    }

    /**
     * The flag is checked only at the top of the loop and is never set back to true.
     */
    fun stop() {
        isRunning = false
    }

    // Stores the time left until the countdown ends.
    fun onTick(millisUntilFinished: Long) {
        remaining = millisUntilFinished
    }

    interface CountdownCallback {
        fun onTick(finished: Long)
        fun onUpdate(remaining: Long)
        fun onFinish()
    }
}
