/*
 * Outcomes of a review; only Reject and Pass are visible outside this file.
 */
@file:JvmName("ReviewResult")

package com.quavarix.mianji.constants

var rejectValue = "Reject"
    private set
var passValue = "Pass"
    private set

private val pendingStatus = "Pending"
