/*
 * Holds an optional session id as an immutable value, compared by content.
 */
package com.quavarix.mianji.event

data class SessionItemClickEvent(val sessionId: String?)
