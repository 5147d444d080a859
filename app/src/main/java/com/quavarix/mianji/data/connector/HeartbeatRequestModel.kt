/*
 * Builds the heartbeat message: the timestamp, waiting-for-match flag and optional coordinates
 * form the body, and both message types are Heartbeat.
 */
package com.quavarix.mianji.data.connector

import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass

class HeartbeatRequestModel(
    val timestamp: Long,
    val waitingMatch: Boolean,
    val lat: Double?,
    val lng: Double?
) : BaseGrpcRequestModel() {
    override val messageType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.Heartbeat
    override val messageReplyType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.Heartbeat
}
