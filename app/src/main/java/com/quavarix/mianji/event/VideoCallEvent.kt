package com.quavarix.mianji.event

import com.quavarix.mianji.data.video.model.VideoCallModel

/**
 * Pairs a VideoCallModel with a user id; equality compares both.
 */
data class VideoCallEvent(val videoCall: VideoCallModel, val userId: String)
