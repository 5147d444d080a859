/*
 * Data-class event wrapping a single MatchNewUserMessage, compared by that message's equals.
 */
package com.quavarix.mianji.event

import com.quavarix.mianji.data.connector.MatchNewUserMessage

data class MatchNewUserEvent(val matchNewUserMessage: MatchNewUserMessage)
