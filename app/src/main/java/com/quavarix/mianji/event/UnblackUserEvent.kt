package com.quavarix.mianji.event

/**
 * Carries a nullable user id; equality compares that id alone.
 */
data class UnblackUserEvent(val userId: String?)
