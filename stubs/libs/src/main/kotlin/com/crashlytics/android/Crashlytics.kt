// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): a Fabric kit whose logException
// writes the throwable to the Android log instead of a crash-report server.
package com.crashlytics.android

import android.util.Log
import io.fabric.sdk.android.Kit

class Crashlytics : Kit() {
    companion object {
        private const val TAG = "Crashlytics"

        @JvmStatic
        fun logException(throwable: Throwable?) {
            Log.e(TAG, "logException", throwable)
        }
    }
}
