package com.quavarix.mianji.event

/**
 * Carries a nullable request id; receivers must handle a null id.
 */
data class RejectFriendRequestEvent(val requestId: String?)
