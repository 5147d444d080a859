package com.quavarix.mianji.event

/**
 * Pairs a Long uid with an Int elapsed value; both drive equality.
 */
data class RtcEngineUserJoinInEvent(val uid: Long, val elapsed: Int)
