/*
 * Shows a fixed list of fragments as swipeable tabs, handing the fragment at each pager position
 * to FragmentPagerAdapter.
 */
package com.cyrebex.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ClientViewPagerAdapter(
    private val context: Context?,
    fm: FragmentManager,
    internal var totalTabs: Int,
    allFragments: List<Fragment>
) : FragmentPagerAdapter(fm) {

    val fragments: List<Fragment> = allFragments

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * The tab count comes from totalTabs, not from the list size, so totalTabs must not exceed
     * fragments.size or getItem indexes past the list.
     */
    override fun getCount(): Int {
        return totalTabs
    }
}
