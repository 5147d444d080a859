/*
 * Binds a friend-request row by handing a FriendRequestModel to the inflated EnvelopeCardLayout,
 * which does the drawing.
 */
package com.quavarix.mianji.ui.user.viewholder

import android.view.View
import android.view.ViewGroup

import com.quavarix.mianji.R
import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.view.d.BaseViewHolder
import com.quavarix.mianji.view.widget.EnvelopeCardLayout

class FriendRequestViewHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun onBind(data: Any?) {
        val request = data as? FriendRequestModel

        if (request != null) {
            // Only takes effect when the inflated root is an EnvelopeCardLayout; otherwise, or
            // when the data is not a FriendRequestModel, the row is left as it was.
            if (itemView is EnvelopeCardLayout) {
                (itemView as EnvelopeCardLayout).requestModel = request
            }
        }
    }

    companion object {
        fun create(parent: ViewGroup): FriendRequestViewHolder {
            return FriendRequestViewHolder(parent.appInflate(R.layout.view_holder_friend_request))
        }
    }

}
