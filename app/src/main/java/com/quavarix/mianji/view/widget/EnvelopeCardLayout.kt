/*
 * A card for a friend request that inflates its layout once and fills it from requestModel
 * whenever that property is set.
 */
package com.quavarix.mianji.view.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.appLoad

class EnvelopeCardLayout : FrameLayout {
    //region properties
    var requestModel: FriendRequestModel? = null
        set(value) {
            field = value
            // Setting null stores it but leaves the previous request's texts and avatar on screen.
            // A request with no sender leaves the name empty and hands appLoad a null image along
            // with the default avatar resource.
            if (value != null) {
                (findViewById(R.id.messageTextView) as TextView).text = value.message
                (findViewById(R.id.userNameTextView) as TextView).text = value.fromUser?.nickname
                (findViewById(R.id.avatarImageView) as SmoothCornersImageView).appLoad(value.fromUser?.avatarImage, ImageSizeConstants.SQUARE_MIDDLE_SIZE, R.mipmap.default_avatar)
                (findViewById(R.id.requestMessageTextView) as TextView).text = value.autoRejectTips
            }
        }
    //endregion

    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    fun initView() {
        // Attaches the inflated card to this view so the setter's lookups find its text and image
        // views.
        appInflate(R.layout.layout_envelope_card, true)
    }
}
