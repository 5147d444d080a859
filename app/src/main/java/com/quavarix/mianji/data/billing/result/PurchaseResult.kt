/*
 * Holds a list of PurchaseModel entries as one result value.
 */
package com.quavarix.mianji.data.billing.result

import com.quavarix.mianji.data.billing.model.PurchaseModel

data class PurchaseResult(val list: List<PurchaseModel>)
