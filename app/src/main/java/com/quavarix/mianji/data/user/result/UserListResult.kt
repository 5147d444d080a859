/*
 * Wraps a non-null list of users, which may still be empty.
 */
package com.quavarix.mianji.data.user.result

import com.quavarix.mianji.data.user.model.UserModel

data class UserListResult(
        val list: List<UserModel>
)
