/*
 * Sends non-fatal reports to Firebase Crashlytics. Each method first sets custom keys from its
 * arguments, then records a newly created RuntimeException so that those keys are attached to the
 * report. Any argument the caller leaves out is sent as the string "empty".
 */
package com.cyrebex.custom

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporter {

    fun reportCustomCrash(
        activityName: String = "empty",
        companyId: String = "empty",
        workorderId: String = "empty",
        employeeName: String = "empty",
        exceptionMessage: String = "empty"
    ) {
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("ActivityName", activityName)
            setCustomKey("CompanyId", companyId)
            setCustomKey("WorkOrderNumber", workorderId)
            setCustomKey("EmployeeName", employeeName)
            setCustomKey("Exceptions", exceptionMessage)

            // The exception is created here, so its stack trace points to this method rather than
            // to the caller's failure; the real details travel only in the keys.
            recordException(RuntimeException("Aangepaste crashinformatie"))
        }
    }

    fun reportCustomCrashGeneral(
        fileName: String = "empty",
        companyId: String = "empty",
        employeeName: String = "empty"
    ) {
        // This method leaves ActivityName, WorkOrderNumber and Exceptions untouched, so values
        // from an earlier reportCustomCrash call stay on this report.
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("FileName", fileName)
            setCustomKey("CompanyId", companyId)
            setCustomKey("EmployeeName", employeeName)

            recordException(RuntimeException("Aangepaste crashinformatie"))
        }
    }
}
