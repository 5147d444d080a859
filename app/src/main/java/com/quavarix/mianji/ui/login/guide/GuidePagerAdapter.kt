/*
 * Supplies a pager with three guide page fragments and gives each one its position through its
 * arguments, which the fragment reads to choose its image.
 */
package com.quavarix.mianji.ui.login.guide

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import com.quavarix.mianji.constants.guidePagePositionKey
import com.quavarix.mianji.ui.login.GuidePageFragment
import org.jetbrains.anko.bundleOf

class GuidePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    private val pages = mutableListOf<Fragment>(
            GuidePageFragment(), GuidePageFragment(), GuidePageFragment()
    )

    override fun getCount() = pages.size

    override fun getItem(position: Int): Fragment? {
        // Replaces the fragment's arguments with a bundle that holds only this position; a
        // position outside 0–2 makes the list lookup throw.
        return pages[position].apply {
            arguments = bundleOf(guidePagePositionKey to position)
        }
    }
}
