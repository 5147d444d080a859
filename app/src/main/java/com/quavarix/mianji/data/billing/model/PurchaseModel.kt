/*
 * Purchase option record whose fields are fixed except checked, which starts false.
 */
package com.quavarix.mianji.data.billing.model

data class PurchaseModel(val id: String, val price: Float, val paymentGateway: String, val month: Int, val name: String, var checked: Boolean = false)
