/*
 * Wraps a single Int position; data-class equality compares that position.
 */
package com.quavarix.mianji.event

data class OnItemClickEvent(val position: Int)
