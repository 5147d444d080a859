/*
 * Immutable data class holding a call's vendor, channel and recording keys, uid and toUid, and
 * millisecond timings; Serializable for Java serialization.
 */
package com.quavarix.mianji.data.video.model

import java.io.Serializable

data class VideoCallModel(
        val vendorKey: String,
        val channelName: String,
        val channelKey: String,
        val recordingKey: String,
        val uid: Long,
        val toUid: Long,
        val id: String,
        val sessionLengthMillis: Long,
        val sessionBeginCountdownMillis: Long
) : Serializable {

}
