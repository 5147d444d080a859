package com.quavarix.mianji.match

import android.os.Handler
import android.os.Looper
import com.quavarix.mianji.TestServer.waitFor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ScratchTest : CallTestBase() {
    private fun post(): String { var done = false; Thread { Handler(Looper.getMainLooper()).post { done = true } }.start(); return try { waitFor(3000) { done }; "ok" } catch (e: Exception) { "never" } }
    private fun rx(): String { var done = false; rx.Observable.just(1).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe { done = true }; return try { waitFor(3000) { done }; "ok" } catch (e: Exception) { "never" } }
    @Test fun b() { println("DBG rx1 " + rx()); val o = peer(); println("DBG rx1b " + rx()); com.quavarix.mianji.ui.video.activity.VideoCallRequestActivity.start2(host, true, userId = o.id); val r = openRequest(nextScreen()); println("DBG rx1c " + rx()); ShadowChoreographer.setPaused(true); println("DBG rx2 " + rx()) }
    fun a() { println("DBG plain " + post()); ShadowChoreographer.setPaused(true); println("DBG paused " + post()) }
}
