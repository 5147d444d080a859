/*
 * Shows one guide page: it inflates the page layout, sets the image view's height from the screen
 * width, then picks one of three images by the position stored in the fragment's arguments.
 */
package com.quavarix.mianji.ui.login

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quavarix.mianji.R
import com.quavarix.mianji.constants.guidePagePositionKey
import com.quavarix.mianji.util.getScreenWidth
import kotlinx.android.synthetic.main.fragment_guide_page.*

class GuidePageFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_guide_page, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Height is the screen width divided by 0.79, so a 790 px wide screen gives 1000 px; toInt
        // drops any fraction.
        val imageHeight = (context.getScreenWidth() / 0.79f).toInt()

        guideImageView.layoutParams.height = imageHeight

        // A missing key reads as 0 and shows the first image; any position other than 0, 1 or 2
        // leaves the image unset.
        when(arguments.getInt(guidePagePositionKey,0)){
            0->guideImageView.setImageResource(R.mipmap.guide1)

            1->guideImageView.setImageResource(R.mipmap.guide2)

            2->guideImageView.setImageResource(R.mipmap.guide3)
        }
    }
}
