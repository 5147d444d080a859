/*
 * Carries a nullable, reassignable UserModel, so receivers must handle null.
 */
package com.quavarix.mianji.event

import com.quavarix.mianji.data.user.model.UserModel

data class OpenFriendRequestEvent(var user: UserModel?)
