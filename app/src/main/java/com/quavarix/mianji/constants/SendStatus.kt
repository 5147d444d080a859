/*
 * Delivery states of an outgoing message: sending, failed or succeeded.
 */
@file:JvmName("SendStatus")

package com.quavarix.mianji.constants

var sending = "Sending"
    private set
var failure = "Failure"
    private set
var sendSuccess = "Success"
    private set
