package com.cyrebex.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.cyrebex.R
import com.cyrebex.activities.MainActivity
import com.cyrebex.adapters.TimeSheetsViewPagerAdapter

/**
 * Hours screen of the drawer: tabs for the week's hours, expenses and travel. Each tab brings its
 * own week picker in the options menu; the pager shows only the current tab's menu.
 */
class Timesheets : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_timesheets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity is MainActivity) {
            (activity as MainActivity).setActionBarTitle(getString(R.string.menu_hours))
        }

        val tabLayout = view.findViewById<TabLayout>(R.id.timesheetTabLayout)
        val viewPager = view.findViewById<ViewPager>(R.id.timesheetViewPager)

        // Tab order must match the order of the fragments below.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.timesheet_tab_hours)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.timesheet_tab_expenses)))
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.timesheet_tab_travel)))

        val fragList = mutableListOf<Fragment>(TimesheetHoursFragment(), TimesheetExpensesFragment(), TimesheetTravelFragment())
        viewPager.adapter = TimeSheetsViewPagerAdapter(context, childFragmentManager, tabLayout.tabCount, fragList)
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }
}
