/*
 * Pairs a Float balance with one OrderModel in a single value.
 */
package com.quavarix.mianji.data.billing.result

import com.quavarix.mianji.data.billing.model.OrderModel

data class AlipayResult(val balance: Float, val order: OrderModel)
