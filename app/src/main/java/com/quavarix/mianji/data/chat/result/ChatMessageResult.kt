/*
 * Holds one page of chat messages with a cursor for the next page.
 */
package com.quavarix.mianji.data.chat.result

import com.quavarix.mianji.data.chat.model.ChatMessageModel

data class ChatMessageResult(
        val list: List<ChatMessageModel>,
        /**
         * 用于翻页.
         */
        val nextCursorId:String?
)
