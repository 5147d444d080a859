/*
 * Builds every row as a PurchaseViewHolder regardless of viewType and gives each one the shared
 * holderConfig, so the click listener that PurchaseActivity sets reaches all rows.
 */
package com.quavarix.mianji.ui.purchase.adapter

import android.view.ViewGroup
import com.quavarix.mianji.ui.purchase.holder.PurchaseViewHolder
import com.quavarix.mianji.view.a.BaseMultiTypeAdapter

class PurchaseAdapter : BaseMultiTypeAdapter() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder? {
        val purchaseViewHolder = PurchaseViewHolder.create(parent)
        purchaseViewHolder.configure(holderConfig)
        return purchaseViewHolder
    }
}
