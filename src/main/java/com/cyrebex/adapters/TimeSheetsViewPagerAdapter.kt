/*
 * Supplies ViewPager pages from a caller-built fragment list, indexed by position.
 */
package com.cyrebex.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TimeSheetsViewPagerAdapter(context: Context?, fm: FragmentManager, totalTabs: Int,
                                 allFragments: MutableList<Fragment>)
    : FragmentPagerAdapter(fm) {
    private val context : Context?
    internal var totalTabs: Int

    val fragments: MutableList<Fragment> = allFragments

    init {
        this.context = context
        this.totalTabs = totalTabs
    }

    override
    fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        // The count comes from totalTabs, not the list size, so the list needs at least totalTabs
        // entries for getItem to succeed.
        return totalTabs
    }
}
