/*
 * Binds one address-book row, showing a user's nickname and avatar. create inflates the row
 * layout, and onBind fills it from a UserModel.
 */
package com.quavarix.mianji.ui.user.viewholder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quavarix.mianji.R
import com.quavarix.mianji.constants.ImageSizeConstants
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.util.appLoad
import com.quavarix.mianji.view.d.BaseViewHolder
import com.quavarix.mianji.view.widget.SmoothCornersImageView

class AddressBookViewHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun onBind(data: Any?) {
        // The safe cast turns any non-UserModel data into null, and binding is then skipped, so
        // the row keeps whatever it showed last.
        val user = data as? UserModel

        if (user != null) {
            itemView.findViewById<TextView>(R.id.userNameTextView).text = user.nickname
            // Loads the middle square size, with the default avatar as the placeholder.
            itemView.findViewById<SmoothCornersImageView>(R.id.avatarImageView).appLoad(user.avatarImage, ImageSizeConstants.SQUARE_MIDDLE_SIZE, R.mipmap.default_avatar)
        }
    }

    companion object {
        fun create(parent: ViewGroup): AddressBookViewHolder {
            return AddressBookViewHolder(parent.appInflate(R.layout.view_holder_address_book))
        }
    }

}
