/*
 * Pairs a video call with a user in one data class.
 */
package com.quavarix.mianji.data.connector

import com.quavarix.mianji.data.user.model.UserModel
import com.quavarix.mianji.data.video.model.VideoCallModel

data class MatchNewUserMessage(
    val videoCall: VideoCallModel,
    val user: UserModel
)
