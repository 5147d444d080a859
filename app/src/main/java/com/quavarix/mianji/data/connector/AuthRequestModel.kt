/*
 * Describes the authentication message: the ticket and optional client version and GUID form the
 * JSON body, while both message types are Auth.
 */
package com.quavarix.mianji.data.connector

import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass

class AuthRequestModel(
    val ticket: String,
    val clientVersion: String? = null,
    val clientGuid: String? = null
) :
    BaseGrpcRequestModel() {
    override val messageType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.Auth
    override val messageReplyType: YiiijConnectorOuterClass.MessageType
        get() = YiiijConnectorOuterClass.MessageType.Auth
}
