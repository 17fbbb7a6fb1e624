/*
 * Holds one login record and turns its raw date into display text. loginDate parses logDate with
 * DATE_PATTERN after Helper.convertInLocalTime. It then returns either the lbl_just_now string or
 * a relative span joined to lbl_at and the TIME_PATTERN clock time. It reads resources through
 * AppController.context, which must be non-null.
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

class LoginHistory(var deviceType: String, var logDate: String, var country: String) {

    val loginDate: String
        get() {

            var date: Date? = null
            var logTime = ""


            val format = SimpleDateFormat(AppConfig.DATE_PATTERN)


            try {
                date = format.parse(Helper.convertInLocalTime(logDate))
                logTime = SimpleDateFormat(AppConfig.TIME_PATTERN).format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
                // Unparseable input is shown as the raw logDate rather than failing.
                return logDate
            }


            var creationDate: String? = DateUtils.getRelativeTimeSpanString(date!!.time).toString()

            val min = Helper.getDateDifference(date, "seconds")

            // A difference of 60 seconds gives lbl_just_now; 86 or more gets the at-time suffix.
            if (min <= 85) {
                creationDate = AppController.context!!.resources.getString(R.string.lbl_just_now)
            } else {
                creationDate = creationDate + " " + AppController.context!!.resources.getString(R.string.lbl_at) + " " + logTime
            }

            return creationDate!!
        }

    fun getcountry(): String {
        return country
    }
}
