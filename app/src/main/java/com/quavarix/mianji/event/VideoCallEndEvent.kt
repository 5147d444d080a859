package com.quavarix.mianji.event

/**
 * Holds one non-null call id string; equality and hashing use it.
 */
data class VideoCallEndEvent(val videoCallId: String)
