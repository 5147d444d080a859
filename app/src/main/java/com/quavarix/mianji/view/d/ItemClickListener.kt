/*
 * Passes the holder's currently bound item to the function on each click, reading it at click
 * time.
 */
package com.quavarix.mianji.view.d

import android.view.View

internal class ItemClickListener(private val function: (Any?) -> Unit, private val holder: BaseViewHolder) : View.OnClickListener {

    override fun onClick(view: View?) {
        function(holder.getItem())
    }


}
