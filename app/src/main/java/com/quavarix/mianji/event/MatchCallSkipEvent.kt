/*
 * Data-class event carrying a non-null videoCallId string; equality follows that id.
 */
package com.quavarix.mianji.event

data class MatchCallSkipEvent(val videoCallId: String)
