/*
 * Shows a toast from a string resource or from literal text. Both methods share one slot, so each
 * new toast cancels the previous one before it is shown.
 */
package com.quavarix.mianji.device

import android.content.Context
import android.support.annotation.StringRes
import android.widget.Toast
import com.quavarix.mianji.AppApplication

class ToastHelper {
    companion object {
        /**
         * Last toast shown, kept so the next call can cancel it instead of queuing behind it.
         */
        private var toast : Toast? = null


        fun showToastRes(@StringRes resId: Int, duration: Int = Toast.LENGTH_SHORT, context: Context = AppApplication.instance) {
            if (toast != null) {
                toast!!.cancel()
            }

            toast = Toast.makeText(context, resId, duration)
            toast?.show()
        }

        fun showToast(text: String, duration: Int = Toast.LENGTH_SHORT, context: Context = AppApplication.instance) {
            if (toast != null) {
                toast!!.cancel()
            }

            toast = Toast.makeText(context, text, duration)
            toast?.show()
        }
    }
}
