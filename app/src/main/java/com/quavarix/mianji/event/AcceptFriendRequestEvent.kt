/*
 * Data-class event carrying one nullable requestId, so equality compares that id.
 */
package com.quavarix.mianji.event

data class AcceptFriendRequestEvent(val requestId: String?)
