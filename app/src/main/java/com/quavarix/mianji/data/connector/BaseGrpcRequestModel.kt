/*
 * Base for connector requests: subclasses name their request and reply message types, and toJson
 * serializes only their stored fields with Gson.
 */
package com.quavarix.mianji.data.connector

import com.google.gson.Gson
import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass

import java.io.Serializable

abstract class BaseGrpcRequestModel : Serializable {

    fun toJson(): String {
        return Gson().toJson(this)
    }

    abstract val messageType: YiiijConnectorOuterClass.MessageType

    abstract val messageReplyType: YiiijConnectorOuterClass.MessageType
}
