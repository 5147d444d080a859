/*
 * Shows a modal panel over a parent view group: the panel slides up from below the screen to
 * vertical center while a cover layer fades in, then slides back down and fades out before
 * removing itself. Callers get an instance from from, fill it with the chained withContent,
 * bindTexts and bindEvents calls, then call attachToParent. One animator drives both directions,
 * and the parent's tag records which dialog is shown.
 */
package com.quavarix.mianji.view.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.framework.logging.LoggerTagged
import com.quavarix.mianji.framework.logging.log
import com.quavarix.mianji.util.getScreenHeight
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.setOnClick

import org.jetbrains.anko.onClick

class AppDialog : FrameLayout, LoggerTagged {

    //region properties

    private var offset: Float = 0.toFloat()
    /**
     * first time show dialog, do animation when layout measure.
     */
    private var pendingShow = true
    /**
     * Shared by entering and leaving: start plays it forward, reverse plays it back, and its
     * progress sets both the panel position and the cover alpha.
     */
    private var animator: ValueAnimator? = null

    /**
     * Set only by the constructor taking a view group; attachToParent, removeFromParent and
     * measureOffset need it.
     */
    lateinit var parentView: ViewGroup
    var contentView: View? = null
    //endregion

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    constructor(context: Context?, view: ViewGroup) : super(context) {
        this.parentView = view
        initViews()
    }

    fun initViews() {
        appInflate(R.layout.layout_notification, true)
        (findViewById(R.id.containerLayout) as FrameLayout).y = context.getScreenHeight().toFloat()
        setupAnimator()
        // Fires on every layout pass and is never removed, so pendingShow limits the enter
        // animation to the first layout after construction or attachToParent.
        viewTreeObserver.addOnGlobalLayoutListener {
            if (pendingShow) {
                pendingShow = false
                startEnterAnimation()
            }
        }
        (findViewById(R.id.rootLayout) as RelativeLayout).onClick {
            // Taps on the background while either animation runs are ignored; otherwise they
            // dismiss.
            if (animator?.isRunning ?: false) {
                log { "enter state" }
            } else {
                dismiss()
            }
        }
    }

    /**
     * 计算view需要被移动的距离
     */
    private fun measureOffset() {
        log { "parent width:" + parentView.measuredHeight }
        (findViewById(R.id.containerLayout) as FrameLayout).measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // Offset is how far the panel must rise from the screen bottom to sit centered: with a
        // 1920 px screen and a 600 px panel it is 1920 - 1320 / 2 = 1260, leaving the panel at y =
        // 660.
        offset = context.getScreenHeight().toFloat() - (context.getScreenHeight() - (findViewById(R.id.containerLayout) as FrameLayout).measuredHeight) / 2.0f
    }

    /**
     * 准备背景渐变和内容位移的属性
     */
    fun setupAnimator() {
        animator = ValueAnimator.ofFloat(1.0f)
        // At progress 1 the panel reaches screenHeight - offset and the cover is opaque; lower
        // progress moves it toward the screen bottom and fades the cover.
        animator?.addUpdateListener { valueAnimator ->
            val progress = valueAnimator.animatedValue as Float
            (findViewById(R.id.containerLayout) as FrameLayout).y = context.getScreenHeight() - offset * progress
            (findViewById(R.id.coverLayout) as FrameLayout).alpha = progress
        }
        animator?.duration = 200
    }

    /**
     * 计算状态 开始进入动画
     */
    private fun startEnterAnimation() {
        // The offset is measured at show time, not at construction, so it uses the panel's size
        // once content has been added.
        measureOffset()
        animator?.start()
    }

    //region properties setter
    fun withContent(view: View?): AppDialog {
        if (view != null) {
            // A null view is ignored; each other call adds another child, and contentView tracks
            // only the latest, which the bind methods search.
            contentView = view
            (findViewById(R.id.containerLayout) as FrameLayout).addView(view)
        }
        return this
    }

    fun withContentLayout(layoutId: Int): AppDialog {
        return withContent(appInflate(layoutId, false))
    }

    fun bindEvents(eventMap: Map<Int, (AppDialog) -> Unit>): AppDialog {
        if (contentView != null) {
            for (entry in eventMap.entries) {
                // Each key is a view id inside the content; its handler receives this dialog, for
                // example to call dismiss.
                contentView!!.findViewById<View>(entry.key).setOnClick { entry.value(this@AppDialog) }
            }
        }
        return this
    }

    fun bindTexts(contentMap: Map<Int, String?>): AppDialog {
        if (contentView != null) {
            for (entry in contentMap.entries) {
                val view = contentView!!.findViewById<View>(entry.key)
                if (view is TextView) {
                    // A null or empty string hides that TextView instead of showing blank text;
                    // ids that are not TextViews are skipped.
                    if (entry.value.isNullOrEmpty()) {
                        view.visibility = View.GONE
                    } else {
                        view.text = entry.value
                    }
                }
            }
        }
        return this
    }

    /**
     * 在父view中移除这个弹窗
     */
    fun removeFromParent() {
        // Removes whichever dialog the tag points to, then clears the tag so from builds a fresh
        // dialog next time.
        if (parentView.tag != null) {
            if (parentView.tag is AppDialog) {
                parentView.removeView(parentView.tag as AppDialog)
                parentView.tag = null
            }
        }
    }

    /**
     * dismiss this dialog, execute disappear animation, remove from parent view
     */
    fun dismiss() {
        // The end listener is added only here, so only a dismiss run removes the view when it
        // finishes. It is removed first, so repeated dismisses add it once.
        animator?.removeListener(animationListener)
        animator?.addListener(animationListener)
        animator?.reverse()
    }

    /**
     * attach this dialog to parent view
     */
    fun attachToParent() {
        pendingShow = true
        // Clears an end listener left by an earlier dismiss; otherwise a re-attached dialog would
        // be removed as soon as its enter animation finished.
        animator?.removeListener(animationListener)
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentView.addView(this, parentView.childCount, params)
        parentView.tag = this
    }
    //endregion

    var animationListener: Animator.AnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}

        override fun onAnimationEnd(animation: Animator?) {
            removeFromParent()
        }

        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationStart(animation: Animator?) {}
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        log { "changed:$changed top$top bottom:$bottom" }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            false
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    companion object {
        fun from(window: Window): AppDialog {
            val content = window.findViewById(android.R.id.content) as ViewGroup
            val tag = content.tag
            if (tag is AppDialog) {
                return tag
            } else {
                // A new dialog is not yet attached or tagged; the caller must call attachToParent
                // to show it.
                return AppDialog(content.context, content)
            }
        }
    }
}
