/*
 * One friend request: id, status, message, creation time, a nullable sender, and the red-envelope
 * amount and texts.
 */
package com.quavarix.mianji.data.user.model

data class FriendRequestModel(val redEnvelopeAmount: Float, val fromUser: UserModel?, val createTime: Long, val message: String,
                              val status: String, val id: String, val redEnvelopeReceiveMessage: String, val autoRejectTips: String) {
}
