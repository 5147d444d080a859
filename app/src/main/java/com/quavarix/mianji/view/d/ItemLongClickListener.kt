/*
 * Passes the holder's current item to the function. It then returns true, consuming the long press
 * so no ordinary click follows.
 */
package com.quavarix.mianji.view.d

import android.view.View

internal class ItemLongClickListener(private val function: (Any?) -> Unit, private val holder: BaseViewHolder) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        function(holder.getItem())
        return true
    }


}
