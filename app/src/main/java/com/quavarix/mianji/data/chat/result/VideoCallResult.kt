package com.quavarix.mianji.data.chat.result

import com.quavarix.mianji.data.chat.model.ChatMessageModel

/**
 * 拨打视频电话的返回值
 */
data class VideoCallResult(val list: List<ChatMessageModel>)
