/*
 * Type tags for chat messages, from text and images to voice, red envelopes and video calls; Java
 * reads them as MessageType getters.
 */
@file:JvmName("MessageType")

package com.quavarix.mianji.constants

var text = "Text"
    private set

var image = "Image"
    private set

var notice = "Notice"
    private set

var info = "Info"
    private set

//语音
var voice = "Voice"
    private set

//红包
var redEnvelope = "RedEnvelope"
    private set

//视频通话
var videoCall = "VideoCall"
    private set

/** 红包请求被接受  */
var redEnvelopeRequestAccept = "RedEnvelopeRequestAccept"
    private set
