/*
 * Generic response envelope holding an optional payload, a success flag, an error code, a message
 * and a style string.
 */
package com.quavarix.mianji.data

data class Result<T>(val data: T? = null,
                     val success: Boolean = false,
                     val error: Int?,
                     val message: String?,
                     val style: String?)
