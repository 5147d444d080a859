/*
 * Feeds a pager four BaseFragment instances, created once with the adapter, in the order
 * RecentSessionFragment, ChatSessionFragment, AddressBookFragment, ProfileFragment.
 */
package com.quavarix.mianji.ui.main.pager

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.quavarix.mianji.ui.BaseFragment
import com.quavarix.mianji.ui.chat.fragment.ChatSessionFragment
import com.quavarix.mianji.ui.chat.fragment.RecentSessionFragment
import com.quavarix.mianji.ui.user.addressbook.AddressBookFragment
import com.quavarix.mianji.ui.user.addressbook.ProfileFragment

class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    private val pages = mutableListOf<BaseFragment>(
            RecentSessionFragment(), ChatSessionFragment(), AddressBookFragment(), ProfileFragment()
    )

    /**
     * The page count follows the list, so adding a fragment to pages adds a page.
     */
    override fun getCount() = pages.size

    /**
     * Returns the same stored instance on every call; a position outside 0–3 throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int): Fragment? {
        return pages[position]
    }
}
