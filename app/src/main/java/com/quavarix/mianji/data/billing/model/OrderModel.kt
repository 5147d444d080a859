/*
 * Immutable record of one purchase order: the item id and purchase model, the payment gateway, the
 * status, the buyer and the creation time.
 */
package com.quavarix.mianji.data.billing.model

import com.quavarix.mianji.data.user.model.UserModel

data class OrderModel(
        /** 创建时间 */
        val createTime: Long,
        val itemId: String,

        val purchaseItem: PurchaseModel,
        /** 支付方式 */
        val paymentGatewayType: String,
        /** 状态 */
        val status: String,
        val user: UserModel
                        )
