/*
 * Pairs a required user with an optional friend request. Only hasPendingFriendRequest is mutable,
 * and it is false until a caller sets it.
 */
package com.quavarix.mianji.data.user.result

import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.data.user.model.UserModel

data class ProfileResult(
        val user: UserModel,
        val friendRequest: FriendRequestModel?,
        /**
         * 是否有待处理的好友请求
         */
        var hasPendingFriendRequest: Boolean = false
)
