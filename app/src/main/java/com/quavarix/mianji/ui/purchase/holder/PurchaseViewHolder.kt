/*
 * Shows one purchase option in a list row: create inflates the row layout inside the parent, and
 * onBind fills the name, price and a check mark from a PurchaseModel, ignoring items of any other
 * type.
 */
package com.quavarix.mianji.ui.purchase.holder

import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.R
import com.quavarix.mianji.data.billing.model.PurchaseModel
import com.quavarix.mianji.util.appInflate
import com.quavarix.mianji.view.d.BaseViewHolder
import kotlinx.android.synthetic.main.view_holder_purchase.view.*

class PurchaseViewHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun onBind(item: Any?) {
        if (item is PurchaseModel) {
            with(itemView) {
                purchaseNameTextView.text = item.name.toString()
                purchasePriceTextView.text = item.price.toString()
                // INVISIBLE rather than GONE keeps the mark's space, so the text does not shift
                // when an item is checked or unchecked.
                checkStateImageView.visibility = if (item.checked) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    companion object {

        fun create(parent: ViewGroup): PurchaseViewHolder {
            return PurchaseViewHolder(parent.appInflate(R.layout.view_holder_purchase))
        }
    }

}
