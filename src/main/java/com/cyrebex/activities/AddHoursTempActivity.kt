package com.cyrebex.activities

import android.content.DialogInterface
import com.cyrebex.fragments.EmployeeSelectorStandardDialog
import com.cyrebex.fragments.TravelWizardFragment
import com.cyrebex.objects.HourType
import com.cyrebex.data.Helper

/**
 * Hours entry for the old hours screen (tablet setting SHOW_OLD_HOURS): an end of 00:00 means
 * midnight, so it may lie before the start.
 */
class AddHoursTempActivity : AddHoursActivity() {
    override val midnightEndAllowed = true

    override fun hourTypeComparator(): Comparator<HourType> = AddHoursTempHourCodeComparator()

    // The travel wizard only answers the parent set through setParentActivity.
    override fun setTravelParent(fragment: TravelWizardFragment) {
        fragment.setParentActivity(this)
        fragment.setTempParentActivity(this)
    }

    override fun setEmployeeDialogHost(dialog: EmployeeSelectorStandardDialog) =
        dialog.employeeSelectorStandardDialog(this, Helper.getEmployees(this).toMutableList())

    override fun resetAction(): (DialogInterface) -> Unit = ResetHoursTempDialogAction(this)
}
