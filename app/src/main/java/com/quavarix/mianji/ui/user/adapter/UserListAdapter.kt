/*
 * Adapter for a list that mixes friend requests, a count and address-book users. The three classes
 * added in init, in order, line up with view types 0, 1 and 2 in buildViewHolder, so changing one
 * order means changing the other.
 */
package com.quavarix.mianji.ui.user.adapter

import android.view.ViewGroup
import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.ui.user.viewholder.AddressBookViewHolder
import com.quavarix.mianji.ui.user.viewholder.CountViewHolder
import com.quavarix.mianji.ui.user.viewholder.FriendRequestViewHolder
import com.quavarix.mianji.view.a.BaseMultiTypeAdapter
import com.quavarix.mianji.view.d.BaseViewHolder

class UserListAdapter : BaseMultiTypeAdapter() {

    init {
        itemTypes.apply {
            add(FriendRequestModel::class.java)
            // javaObjectType gives java.lang.Integer, the boxed class an Int item has when held as
            // Any, where Int::class.java would give the primitive int.
            add(Int::class.javaObjectType)
            add(UserModel::class.java)
        }
    }

    fun buildViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder? {
        return with(when (viewType) {
              0 -> FriendRequestViewHolder.create(parent)
              1 -> CountViewHolder.create(parent)
              2 -> AddressBookViewHolder.create(parent)
              else -> null
          }) {
            // An unknown view type yields null, which the safe call skips; each known holder gets
            // holderConfig before it is returned.
            this?.configure(holderConfig)
            this
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder? {
        return buildViewHolder(parent, viewType)
    }

}
