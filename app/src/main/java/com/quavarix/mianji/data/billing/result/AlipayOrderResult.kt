/*
 * Data holder that wraps one PreOrderModel under the name preOrder.
 */
package com.quavarix.mianji.data.billing.result

import com.quavarix.mianji.data.billing.model.PreOrderModel

data class AlipayOrderResult(val preOrder: PreOrderModel)
