/*
 * Signals entering match status; it has no fields, so its JSON body is an empty object.
 */
package com.quavarix.mianji.data.connector

import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass

import java.io.Serializable

class MatchEnterRequestModel : BaseGrpcRequestModel(), Serializable {
    override val messageType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.MatchStatusEnter
    /**
     * Unlike the other requests, the reply uses a separate MatchStatusEnterReply type.
     */
    override val messageReplyType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.MatchStatusEnterReply
}
