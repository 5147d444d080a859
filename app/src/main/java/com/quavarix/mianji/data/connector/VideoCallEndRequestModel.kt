/*
 * Describes ending a video call: skip defaults to false and reason to null, so only the call id
 * must be passed; both types are VideoCallEnd.
 */
package com.quavarix.mianji.data.connector

import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass

class VideoCallEndRequestModel(
    val skip: Boolean = false,
    val videoCallId: String?,
    val reason: String? = null
) : BaseGrpcRequestModel() {

    override val messageType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.VideoCallEnd
    override val messageReplyType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.VideoCallEnd
}
