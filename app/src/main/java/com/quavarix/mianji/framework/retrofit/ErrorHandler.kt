/*
 * Turns a failed call into user feedback. A ResultException goes first to a per-code callback from
 * the caller, then code 401 posts a LogoutEvent on the default EventBus, and otherwise its message
 * is shown as a dialog or a toast, depending on its style. Any other throwable is treated as a
 * network failure: it is shown as a generic toast, logged and reported to Crashlytics.
 */
package com.quavarix.mianji.framework.retrofit

import android.util.Log
import android.view.Window
import com.crashlytics.android.Crashlytics
import com.quavarix.mianji.R
import com.quavarix.mianji.device.ToastHelper
import com.quavarix.mianji.event.LogoutEvent
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.view.widget.AppDialog
import org.greenrobot.eventbus.EventBus

class ErrorHandler : LoggerTagged {

    companion object ErrorDispatcher {

        fun handle(t: Throwable,
                   window: Window? = null,
                   errorCodeListener: Map<Int, () -> Unit>? = null,
                   networkErrorListener: (() -> Unit)? = null) {

            var errorMessage: String? = null
            var style: String? = null
            when (t) {
                is ResultException -> {
                    Log.e(ErrorHandler::class.java.simpleName, t.errorCode.toString(), t)
                    // A registered callback overrides all built-in handling, including the 401
                    // logout, and nothing is displayed.
                    if (errorCodeListener?.containsKey(t.errorCode) == true) {
                        errorCodeListener[t.errorCode]?.invoke()
                        return
                    }
                    if (t.errorCode == 401) {
                        EventBus.getDefault().post(LogoutEvent())
                        return
                    }

                    errorMessage = t.errorMessage
                    style = t.style
                    // An exception with a null message stops here after logging and shows nothing.
                    errorMessage ?: return
                }
                else -> {
                    // The optional network callback runs before the generic network-error toast.
                    networkErrorListener?.invoke()
                    ToastHelper.showToastRes(R.string.network_error)

                    Log.e(ErrorHandler::class.java.simpleName, "error", t)
                    Crashlytics.logException(t)
                    return
                }
            }

            when (style) {
                "alert" -> {
                    // The "alert" style needs a window to attach its dialog to, with the message
                    // as title and a confirm button that dismisses it; without a window it falls
                    // back to a toast.
                    if (window != null) {
                        AppDialog.from(window)
                                .bindEvents(mutableMapOf(R.id.confirmButton to { dialog: AppDialog -> dialog.dismiss() }))
                                .bindTexts(mutableMapOf(R.id.titleTextView to errorMessage))
                                .attachToParent()
                    } else {
                        ToastHelper.showToast(errorMessage)
                    }
                }
                else -> {
                    ToastHelper.showToast(errorMessage)
                }
            }
        }
    }
}
