/*
 * Integer codes for every row kind the chat list can show, collected in one place so adapter code
 * compares against named values.
 */
package com.quavarix.mianji.constants

/**
 * Chat list view types; each must differ from the others.
 */
object ViewTypes {
    /**
     * -1 lies outside the 0 to 10 range the real types use, so it can never match a real row.
     */
    const val NONE = -1
    const val LOCAL_TEXT = 0
    const val LOCAL_IMAGE = 1
    const val REMOTE_TEXT = 2
    const val REMOTE_IMAGE = 3
    const val REMOTE_NOTICE = 4
    const val REMOTE_VIDEO_CALL = 5
    const val REMOTE_SYSTEM = 6
    const val REMOTE_VOICE = 7
    const val REMOTE_RED_ENVELOPE_ACCEPT = 8
    const val LOCAL_RED_ENVELOPE_ACCEPT = 9
    /**
     * FOOTER is 10, one past the last message type.
     */
    const val FOOTER = 10
}
