/*
 * Describes starting a video call by id; by default Gson drops a null id from the JSON, and both
 * message types are VideoCallStart.
 */
package com.quavarix.mianji.data.connector

import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass

class VideoCallStartRequestModel(val videoCallId: String?) :
    BaseGrpcRequestModel() {
    override val messageType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.VideoCallStart
    override val messageReplyType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.VideoCallStart
}
