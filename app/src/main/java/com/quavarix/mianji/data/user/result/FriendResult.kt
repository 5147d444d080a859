/*
 * Bundles a new-request count with request and user lists, each of which may be null.
 */
package com.quavarix.mianji.data.user.result

import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.data.user.model.UserModel

data class FriendResult(
        val newFriendRequestCount: Int,
        val requestList: List<FriendRequestModel>?,
        val list: List<UserModel>?
)
