/*
 * Pairs an order id with its payment info string.
 */
package com.quavarix.mianji.data.billing.model

data class PreOrderModel(val orderId: String, val payInfo: String)
