package com.quavarix.mianji.event

import com.quavarix.connector.grpc.gen.YiiijConnectorOuterClass

/**
 * @property messageType GrpcResponseMessage里的固有类型
 * @property grpcResponseMessage 接收到的Grpc传递的消息
 */
data class GrpcResponseEvent(val messageType: YiiijConnectorOuterClass.MessageType,
                             val grpcResponseMessage: String)
