/*
 * Splits each row's gaps so that every cell in a row gives up the same total width and
 * neighbouring cells together leave exactly spacing pixels between them.
 */
package com.quavarix.mianji.view.decoration

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Equal gaps of spacing pixels between the cells of a grid with spanCount columns; none on the
 * outer edges.
 */
class GridSpacingDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
        val position = parent.getChildAdapterPosition(view)
        // Views with no adapter position, such as ones being removed, get no offsets.
        if (position < 0) return
        val column = position % spanCount
        // With spacing 12 and spanCount 3, columns 0, 1 and 2 get left offsets 0, 4 and 8.
        outRect.left = column * spacing / spanCount
        // In the same example the right offsets are 8, 4 and 0, so every inner gap is 8+4 or 4+8,
        // which is 12, and both outer edges stay at 0.
        outRect.right = spacing - (column + 1) * spacing / spanCount
        // Only the first row, positions 0 to spanCount-1, has no top gap.
        outRect.top = if (position >= spanCount) spacing else 0
    }
}
