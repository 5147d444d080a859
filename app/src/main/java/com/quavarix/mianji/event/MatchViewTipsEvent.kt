/*
 * Holds four nullable strings; positional construction puts titleLine2 before titleLine1.
 */
package com.quavarix.mianji.event

data class MatchViewTipsEvent(val tipsLine: String?, val tipsTitle: String?, val titleLine2: String?, val titleLine1: String?)
