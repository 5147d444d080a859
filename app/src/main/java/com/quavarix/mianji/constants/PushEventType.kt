/*
 * Event names carried by pushes: new chat messages and red-envelope friend requests.
 */
@file:JvmName("PushEventType")

package com.quavarix.mianji.constants

//通知聊天信息
var newChatMessage = "NewChatMessage"
    private set
//带红包匹配请求
var friendRequestWithRedEnvelope = "FriendRequestWithRedEnvelope"
    private set
