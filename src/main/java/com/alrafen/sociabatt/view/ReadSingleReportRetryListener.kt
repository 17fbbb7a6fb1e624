/*
 * Retry action for a failed report read: it takes report_id from the activity's intent extras and
 * runs readSingleReport again, and does nothing when the extras or the id are missing.
 */
package com.alrafen.sociabatt.view

import android.view.View

internal class ReadSingleReportRetryListener(private val errorListener: ReadSingleReportErrorListener) : View.OnClickListener {

    override fun onClick(v: View) {
        if (errorListener.activity.b != null) {
            val reportId = errorListener.activity.b!!.getString("report_id")
            if (reportId != null) errorListener.activity.readSingleReport(reportId)
        }
    }
}
