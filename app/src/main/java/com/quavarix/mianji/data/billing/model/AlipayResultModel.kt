package com.quavarix.mianji.data.billing.model

/**
 * 充值结果
 */
data class AlipayResultModel(val data: String, val orderId: String)
