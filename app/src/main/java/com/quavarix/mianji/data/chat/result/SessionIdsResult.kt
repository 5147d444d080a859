/*
 * Holds a list of session id strings returned as successful.
 */
package com.quavarix.mianji.data.chat.result

data class SessionIdsResult(
        val successIds: List<String>
)
