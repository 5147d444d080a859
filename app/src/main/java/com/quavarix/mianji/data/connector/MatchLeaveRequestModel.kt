/*
 * Signals leaving match status with a body that has no fields; request and reply share
 * MatchStatusLeave, unlike the enter request's separate reply.
 */
package com.quavarix.mianji.data.connector

import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass

class MatchLeaveRequestModel : BaseGrpcRequestModel() {
    override val messageType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.MatchStatusLeave
    override val messageReplyType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.MatchStatusLeave
}
