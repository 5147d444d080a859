/*
 * Pairs a required user with a friend request that is null when absent.
 */
package com.quavarix.mianji.data.user.result

import com.quavarix.mianji.data.user.model.FriendRequestModel
import com.quavarix.mianji.data.user.model.UserModel

data class UserResult(
        val user: UserModel,
        val friendRequest: FriendRequestModel?
)
