/*
 * Holds one report record and turns its raw fields into display text: a sentence naming the
 * reason, item type and reported item, relative times for when the report was filed and answered,
 * and a status label. Both date getters follow the same path. They convert the raw string to local
 * time, parse it with the configured date pattern and format its time of day. They then return
 * either a "just now" label or a relative span joined to that time. Every getter recomputes on
 * each read, and the label text comes from AppController.context resources.
 */
package com.alrafen.sociabatt.model

import android.text.format.DateUtils
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class Reports(
        val id: String,
        val caseNumber: String,
        private val rawReportedItem: String,
        val comment: String,
        val userId: String,
        val reason: String,
        private val rawReportedDate: String,
        val itemType: String,
        val adminReply: String,
        private val rawStatus: Int,
        private val rawDateReply: String) {

    /**
     * Joins the reported label, the reason, the "on a" label and the item type, then the raw item
     * wrapped in double quotes.
     */
    val reportedItem: String
        get() = AppController.context!!.resources.getString(R.string.lbl_reported) + " " +
                reason + " " + AppController.context!!.resources.getString(R.string.lbl_on_a) + " " + itemType + " \"" + rawReportedItem + "\""

    val reportedDate: String
        get() {
            var time = ""
            var date: Date? = null
            val dd = SimpleDateFormat(AppConfig.DATE_PATTERN)
            try {
                date = dd.parse(Helper.convertInLocalTime(rawReportedDate))
                val tt = SimpleDateFormat(AppConfig.TIME_PATTERN)
                time = tt.format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            val t = DateUtils.getRelativeTimeSpanString(date!!.time).toString()
            // Dates up to 85 seconds old are shown as "just now"
            return if (Helper.getDateDifference(date, "seconds") <= 85) {
                val str = AppController.context!!.resources.getString(R.string.lbl_just_now)
                str
            } else
                t + " " + AppController.context!!.resources.getString(R.string.lbl_at) + " " + time

        }

    val dateReply: String
        get() {
            var time = ""
            var date: Date? = null
            val dd = SimpleDateFormat(AppConfig.DATE_PATTERN)
            try {
                date = dd.parse(Helper.convertInLocalTime(rawDateReply))
                val tt = SimpleDateFormat(AppConfig.TIME_PATTERN)
                time = tt.format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // If parsing failed, date is still null and the reply time shows as an empty string.
            if (date == null) return ""
            val t = DateUtils.getRelativeTimeSpanString(date.time).toString()
            // Example: a reply 40 seconds old shows the just-now label. One two hours old shows
            // the relative span, then the "at" label and its formatted time.
            return if (Helper.getDateDifference(date, "seconds") <= 85) {
                val str = AppController.context!!.resources.getString(R.string.lbl_just_now)
                str
            } else
                t + " " + AppController.context!!.resources.getString(R.string.lbl_at) + " " + time

        }

    val status: String
        get() = Helper.getReportStatus(this.rawStatus)
}
