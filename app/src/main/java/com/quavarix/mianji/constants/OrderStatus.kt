/*
 * Order states; orderSuccess holds "Success", the same text as sendSuccess in SendStatus.
 */
@file:JvmName("OrderStatus")

package com.quavarix.mianji.constants

var orderSuccess = "Success"
    private set
var closed = "Closed"
    private set
var waitingForConfirm = "Waiting_for_confirm"
    private set
var unpaid = "Unpaid"
    private set
