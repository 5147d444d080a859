package com.quavarix.mianji.event

/**
 * Holds only an Int uid; equal uids give equal events.
 */
data class RtcEngineUserOffLineEvent(val uid: Int)
