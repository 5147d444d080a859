/*
 * Data-class event wrapping one BaseGrpcRequestModel as its requestMessage payload.
 */
package com.quavarix.mianji.event

import com.quavarix.mianji.data.connector.BaseGrpcRequestModel

data class GrpcRequestEvent(val requestMessage: BaseGrpcRequestModel)
