/*
 * Pull-to-refresh container: a header RelativeLayout created in init sits above a scrollable child
 * (RecyclerView, AbsListView or ScrollView), and its height follows the live pull distance plus
 * the settled offset. onInterceptTouchEvent takes over vertical drags past 10 pixels when the
 * child cannot scroll further that way. onTouchEvent then turns finger movement into dragOffset
 * and calls requestLayout, so onMeasure and onLayout reposition header and child on each move. On
 * release the drag is folded into offset, and one shared animator springs it either to
 * refreshViewHeight, firing startRefreshCallback, or to zero, firing cancelRefreshCallback.
 */
package com.quavarix.mianji.view.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import com.quavarix.mianji.framework.logging.LoggerTagged
import org.jetbrains.anko.backgroundColor

class RefreshLayout : ViewGroup, LoggerTagged {
    /**
     * Reassigned in onLayout to the last list or scroll child found; shouldIntercept asks it
     * whether it can still scroll.
     */
    var scrollView: View? = null
    /**
     * Added to the header's measured height; setRefreshView sets it from the inflated content only
     * when fixedHeight is true.
     */
    var flexibleHeaderLayoutHeight = 0
    var startRefreshCallback: (() -> Unit)? = null
    var cancelRefreshCallback: (() -> Unit)? = null
    private var touchDownY = 0                  // 触摸点Y
    private var dragOffset = 0                  // 下拉实时距离
    private var offset = 0                      // scrollView.y
    private var savedOffset = 0                 // 松手时确定的初始offset，动画中保持不变
    private var pullOverflow = 0                // 超过刷新位置的距离
    var refreshViewHeight = 400                 // 刷新view高度
    var flexibleHeaderLayout: RelativeLayout? = null
    /**
     * Reused for every release; its value climbs to 1, so the update listener moves offset away
     * from savedOffset by up to pullOverflow.
     */
    var objectAnimator: ValueAnimator? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    init {
        flexibleHeaderLayout = RelativeLayout(context)
        flexibleHeaderLayout?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        flexibleHeaderLayout?.backgroundColor = Color.BLUE
        addView(flexibleHeaderLayout)
        // 回弹动画
        objectAnimator = ObjectAnimator.ofFloat(1f)
        objectAnimator?.duration = 200
        objectAnimator?.addUpdateListener { animation ->
            offset = savedOffset - (pullOverflow * (animation.animatedValue as Float)).toInt()
            requestLayout()
        }
        objectAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                // A release above refreshViewHeight ends exactly on it, which is what starts the
                // refresh here.
                if (offset == refreshViewHeight) {
                    startRefreshCallback?.let { it() }
                }
            }

            override fun onAnimationStart(animation: Animator?) {
                // Runs before the first update, so offset is still the release position; a release
                // short of the threshold reports cancel as the header starts collapsing.
                if (offset < refreshViewHeight) {
                    cancelRefreshCallback?.let { it() }
                }
            }
        })
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (childCount != 0) {
            for (i in 0..childCount) {
                getChildAt(i)?.measure(widthMeasureSpec, heightMeasureSpec)
            }
            // Re-measures the header, already measured in the loop, with an exact height of the
            // current pull distance plus flexibleHeaderLayoutHeight.
            flexibleHeaderLayout?.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dragOffset + offset + flexibleHeaderLayoutHeight, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount != 0) {
            for (i in 0..childCount) {
                val child = getChildAt(i)
                if (child != null && (child is RecyclerView || child is AbsListView || child is ScrollView)) {
                    scrollView = child
                    child.layout(l, dragOffset + offset, r, height)
                }
            }
            // The header fills the band from the top to the current pull distance, so with offset
            // 0 and no drag it has zero height.
            flexibleHeaderLayout?.layout(l, 0, r, dragOffset + offset)
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val motionEventY = when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                // Kept here because when interception starts mid-gesture onTouchEvent never sees
                // this ACTION_DOWN and measures its drag from this value.
                touchDownY = ev.y.toInt()
                0
            }
            MotionEvent.ACTION_MOVE -> {
                (ev.y - touchDownY).toInt()
            }
            else -> 0
        }
        return if (Math.abs(motionEventY) > 10) shouldIntercept(motionEventY) else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownY = ev.y.toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                // Distance since touch-down, not since the last event, so it replaces rather than
                // accumulates.
                dragOffset = (ev.y - touchDownY).toInt()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                offset += dragOffset
                dragOffset = 0
                savedOffset = offset
                // Above the threshold only the excess is animated away; at or below it the whole
                // offset is, collapsing the header.
                pullOverflow = if (offset > refreshViewHeight) offset - refreshViewHeight else offset
                objectAnimator?.start()
                return true
            }
        }
        // Lets an upward drag close the header but not pass the top: with offset 100, a drag of
        // -150 becomes -100.
        if (offset + dragOffset < 0) {
            dragOffset = -offset
        }
        requestLayout()
        return true
    }

    fun shouldIntercept(dragOffset: Int): Boolean {
        return if (dragOffset != 0) {
            val direction = if (dragOffset < 0) 1 else -1
            // A positive drag asks whether the child can scroll up, a negative one whether it can
            // scroll down; with the header closed and the child able to scroll, the child keeps
            // the gesture, and once the header is open this layout takes every drag.
            if (ViewCompat.canScrollVertically(scrollView, direction) && offset <= 0) {
                false
            } else {
                true
            }
        } else {
            false
        }
    }

    fun setRefreshView(resid: Int, fixedHeight: Boolean = false) {
        val view = LayoutInflater.from(context).inflate(resid, this, false)
        flexibleHeaderLayout?.addView(view)
        // Measures with this view's current width and unbounded height to get the content's
        // natural height.
        flexibleHeaderLayout?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
        flexibleHeaderLayoutHeight = if (fixedHeight) {
            flexibleHeaderLayout?.measuredHeight ?: 0
        } else 0
        // 设置resid对应view的位置
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        view.layoutParams = params
        flexibleHeaderLayout?.requestLayout()

    }
}
