package com.quavarix.mianji.event

/**
 * Holds a nullable code string; receivers must check for null.
 */
data class WXEntryResultEvent(val code: String?)
