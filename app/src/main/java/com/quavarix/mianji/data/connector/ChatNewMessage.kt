/*
 * Wraps a single chat message in a one-field data class.
 */
package com.quavarix.mianji.data.connector

import com.quavarix.mianji.data.chat.model.ChatMessageModel

data class ChatNewMessage(
    val message: ChatMessageModel
)
