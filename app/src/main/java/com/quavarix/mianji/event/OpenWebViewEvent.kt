/*
 * Holds one non-null url string; equality and hashing use it.
 */
package com.quavarix.mianji.event

data class OpenWebViewEvent(val url: String)
