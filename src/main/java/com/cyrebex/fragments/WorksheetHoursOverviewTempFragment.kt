package com.cyrebex.fragments

import android.app.Activity
import com.cyrebex.activities.AddHoursTempActivity

/**
 * Hours tab for the old hours screen (tablet setting SHOW_OLD_HOURS); entries go through
 * AddHoursTempActivity.
 */
class WorksheetHoursOverviewTempFragment : WorksheetHoursOverviewFragment() {
    override val addHoursClass: Class<out Activity> = AddHoursTempActivity::class.java
}
