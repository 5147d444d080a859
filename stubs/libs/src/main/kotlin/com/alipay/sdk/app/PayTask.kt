// Stand-in for Alipay's payment (com.alipay.sdk.app.PayTask), a billing stand-in: pay answers the
// result string of a payment the user cancelled (resultStatus 6001). Only a test's own call may set
// answerPaid, which makes it answer a finished payment (resultStatus 9000) for that order instead.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(val activity: Activity) {
    /**
     * Unlike Alipay's PayTask, which opens payment and waits for the user, this returns at once
     * and ignores showLoading.
     */
    fun pay(orderInfo: String, showLoading: Boolean): String =
        if (answerPaid) "resultStatus={$PAID};memo={};result={$orderInfo&success=\"true\"}"
        else "resultStatus={$CANCELLED};memo={用户中途取消};result={}"

    companion object {
        const val PAID = "9000"
        const val CANCELLED = "6001"

        /** Set only by tests; false by default, and no setting, property or run changes it. */
        @JvmStatic
        @Volatile
        var answerPaid = false
    }
}
