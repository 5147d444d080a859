/*
 * Carries a server-reported error code, message and display style for ErrorHandler.
 */
package com.quavarix.mianji.framework.retrofit

class ResultException(
        val errorCode: Int? = -1,
        val errorMessage: String? = "服务异常!",
        val style: String?) : RuntimeException(errorMessage)
