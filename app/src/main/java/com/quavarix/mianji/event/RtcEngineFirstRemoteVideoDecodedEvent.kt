package com.quavarix.mianji.event

/**
 * Bundles uid, width, height and elapsed as Ints, all compared for equality.
 */
data class RtcEngineFirstRemoteVideoDecodedEvent(val uid: Int, val width: Int, val height: Int, val elapsed: Int)
