/*
 * Robolectric tests with native graphics, so that drawing yields real pixels. A
 * SmoothCornersImageView must still fill itself with a GradientDrawable that has no set size. A
 * BaseMultiTypeAdapter must map each item to an index in itemTypes by the item's class.
 */
package com.quavarix.mianji.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.view.a.BaseMultiTypeAdapter
import com.quavarix.mianji.view.widget.SmoothCornersImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {
    /** The centre pixel of the view drawn at 10x10. */
    private fun centre(view: View): Int {
        // Measure and lay out first, because a view that was never laid out has zero size and
        // draws nothing; pixel (5, 5) is then the centre of the 10x10 bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 10, 10)
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(5, 5)
    }

    @Test
    fun smoothCornersShowsASizelessShape() {
        val view = SmoothCornersImageView(RuntimeEnvironment.getApplication())
        view.setImageDrawable(GradientDrawable().apply { setColor(Color.BLUE) })
        assertEquals(Color.BLUE, centre(view))
    }

    @Test
    fun multiTypeAdapterPrefersTheItemsOwnClass() {
        val adapter = object : BaseMultiTypeAdapter() {
            // Only getItemViewType is called in this test, so creating holders is never reached.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = throw UnsupportedOperationException()
        }
        adapter.itemTypes.addAll(listOf(String::class.java, CharSequence::class.java))
        adapter.items.addAll(listOf("text", StringBuilder("text")))
        // "text" is both a String and a CharSequence, yet it gets 0, the index of String; the
        // StringBuilder matches only CharSequence, so it gets 1.
        assertEquals(listOf(0, 1), listOf(adapter.getItemViewType(0), adapter.getItemViewType(1)))
    }
}
