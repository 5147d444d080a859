/*
 * Builds a vertical menu of report reasons read from cached constants JSON, each followed by a
 * separator line, then a final cancel item. Clicking the cancel item only invokes reportCallback.
 * Clicking a reason when userId is set invokes the callback, sends the report through userService
 * with the reason's code and optional videoCallId, and shows a success toast. Only the
 * three-argument constructor builds the menu.
 */
package com.quavarix.mianji.view.widget

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.localStoreConstantsKey
import com.quavarix.mianji.data.constants.result.ConstantsResult
import com.quavarix.mianji.device.ToastHelper
import com.quavarix.mianji.framework.retrofit.ErrorHandler
import com.quavarix.mianji.framework.retrofit.ResultToObservable
import com.quavarix.mianji.network.AppCache
import com.quavarix.mianji.network.NetworkModule
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dip
import org.jetbrains.anko.gravity
import org.jetbrains.anko.sp
import org.jetbrains.anko.textColor
import rx.android.schedulers.AndroidSchedulers

class ReportListLayout : LinearLayout {
    val networkStore by lazy { NetworkModule() }
    var reportCallback: (() -> Unit)? = null
    var userId: String? = null
    var videoCallId: String? = null

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)
    /**
     * Clicks read userId and videoCallId when they happen, so values assigned after
     * populateReportList are the ones sent.
     */
    constructor(context: Context?, userId: String?, videoCallId: String? = null): super(context) {
        populateReportList()
        this.userId = userId
        this.videoCallId = videoCallId
    }

    fun populateReportList() {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        backgroundColor = ContextCompat.getColor(context, R.color.white)

        // 动态获取举报原因列表
        // If nothing is cached under the key, getString returns null and Gson gives null, so only
        // the cancel item is added.
        val constantsResult = Gson().fromJson<ConstantsResult>(
            AppCache().defaultSharedPreferences.getString(localStoreConstantsKey + "-" + ConstantsResult::class.java.name, null),
            ConstantsResult::class.java
        )
        // Each entry is a map whose first key is the reason code sent to the server and whose
        // first value is the label shown; an empty map makes first() throw.
        constantsResult?.reportType?.forEach {
            addView(createReportItem(it.keys.first(), it.values.first()))
            addView(lineView)
        }
        addView(createReportItem(null, context.getString(R.string.cancel)))
    }

    /**
     * Returns a new View on each access, because one View instance cannot be added to a parent
     * twice.
     */
    val lineView: View
        get() {
            return View(context).apply {
                layoutParams = LayoutParams(dip(300), dip(1))
                backgroundColor = ContextCompat.getColor(context, R.color.app_line_gray)
            }
        }

    fun createReportItem(reportType: String?, reportContent: String): TextView {
        return TextView(context).apply {
            layoutParams = LayoutParams(dip(300), dip(50))
            gravity = Gravity.CENTER
            textSize = sp(5).toFloat()
            text = reportContent
            textColor = ContextCompat.getColor(context, R.color.app_black)
            setOnClickListener {
                // The cancel item passes null, and an empty code is handled the same way: close
                // without reporting.
                if (reportType.isNullOrEmpty()) {
                    reportCallback?.let { it() }
                } else {
                    // With no userId, a reason click does nothing, not even the callback.
                    userId?.let {
                        reportCallback?.let { it() }
                        networkStore.userService.userReport(it, reportType, videoCallId)
                            .flatMap(ResultToObservable())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                {
                                },
                                { ErrorHandler.handle(it) }
                            )
                        // Shown right after subscribing, without waiting for the server's answer;
                        // failures go separately to ErrorHandler.
                        ToastHelper.showToastRes(R.string.report_success)
                    }
                }
            }
        }
    }
}
