/*
 * ViewPager whose page swiping stays off until slide is set to true: while it is disabled both
 * touch handlers return false, so swipes never start and touches go to children or parents.
 */
package com.quavarix.mianji.view.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class SlideSwitchViewPager : ViewPager {
    /**
     * 是否滑动
     */
    private var slideEnabled: Boolean = false

    var slide: Boolean
        get() = slideEnabled
        set(slideEnabled) {
            this.slideEnabled = slideEnabled
        }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Returning false here also refuses ACTION_DOWN, so the pager gets none of that gesture's
     * later events.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (!slideEnabled) {
            false
        } else super.onTouchEvent(ev)

    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (!slideEnabled) {
            false
        } else super.onInterceptTouchEvent(ev)
    }
}
