/*
 * A tab item that inflates an icon and a title and switches both between a default and a checked
 * look. The colors, icons, title and starting state come from AppTabView attributes read before
 * inflation; applyCheckedState then writes the matching icon, color and the stored title into the
 * inflated views.
 */
package com.quavarix.mianji.view.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.util.appInflate

import org.jetbrains.anko.textColor

class AppTabView : FrameLayout {
    //region properties
    var checkedTextColor: Int = 0
    var defaultTextColor: Int = 0
    var defaultIconRes: Int = 0
    var checkedIconRes: Int = 0
    var defaultCheckedState = false

    var text: String? = null
    /**
     * Starts false in every constructor, since it is initialized before readAttributes runs;
     * applyCheckedState during initView then sets it to the attribute value.
     */
    var checked = defaultCheckedState


    //endregion

    constructor(context: Context?) : super(context) {
        readAttributes(context, null)
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs)
        initView()
    }

    fun readAttributes(context: Context?, attrs: AttributeSet?) {
        context?.let {
            // Missing attributes leave 0 colors, 0 resources and null text. A null context skips
            // reading entirely.
            val ta = it.obtainStyledAttributes(attrs, R.styleable.AppTabView)
            checkedTextColor = ta.getColor(R.styleable.AppTabView_checkedTextColor, 0)
            defaultTextColor = ta.getColor(R.styleable.AppTabView_defaultTextColor, 0)
            checkedIconRes = ta.getResourceId(R.styleable.AppTabView_checkedIcon, 0)
            defaultIconRes = ta.getResourceId(R.styleable.AppTabView_defaultIcon, 0)
            defaultCheckedState = ta.getBoolean(R.styleable.AppTabView_checked, false)
            text = ta.getString(R.styleable.AppTabView_text)
            ta.recycle()
        }
    }

    fun initView() {
        appInflate(R.layout.layout_main_tab, true)
        // Applies the attribute state only after the layout exists, because it looks up the
        // inflated views.
        applyCheckedState(defaultCheckedState)
    }

    /**
     * Call after changing the text, color or icon fields to refresh the views; each call reapplies
     * the title as well as the icon and color for the given state.
     */
    fun applyCheckedState(checked: Boolean) {
        this.checked = checked
        (findViewById(R.id.titleTextView) as TextView).text = text
        if (checked) {
            (findViewById(R.id.iconImageView) as ImageView).setImageResource(checkedIconRes)
            (findViewById(R.id.titleTextView) as TextView).textColor = checkedTextColor
        } else {
            (findViewById(R.id.iconImageView) as ImageView).setImageResource(defaultIconRes)
            (findViewById(R.id.titleTextView) as TextView).textColor = defaultTextColor
        }
    }
}
