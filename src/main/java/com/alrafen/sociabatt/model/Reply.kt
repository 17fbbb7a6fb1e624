/*
 * Holds one battle comment reply, its author and nested replies, and formats its creation time for
 * display. getCreationDate parses creationDate with DATE_PATTERN after Helper.convertInLocalTime.
 * It then chooses among three forms by the age difference in seconds.
 */
package com.alrafen.sociabatt.model

import android.text.format.DateUtils
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class Reply(
    val id: Int,
    val battleId: Int,
    val user: User,
    val comment: String,
    private val creationDate: String,
    val replyList: ArrayList<Reply>,
    val repliesCount: Int
) {
    fun getCreationDate(): String {
        var date: Date? = null
        var logDate = ""


        val format = SimpleDateFormat(AppConfig.DATE_PATTERN)


        try {
            date = format.parse(Helper.convertInLocalTime(creationDate))
            logDate = SimpleDateFormat(AppConfig.TIME_PATTERN).format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }


        var creationDate = DateUtils.getRelativeTimeSpanString(date!!.time).toString()

        val min = Helper.getDateDifference(date, "seconds")

        // Up to 85 seconds gives Just now, and up to 86400 (one day) gives the bare relative span.
        // Beyond that, for example at 90000, the result is a leading space, the span, lbl_at and
        // the TIME_PATTERN clock time.
        if (min <= 85) {
            creationDate = "Just now"

        } else if (min > 24 * 60 * 60) {
            creationDate = " " + creationDate + " " + AppController.context!!.resources.getString(R.string.lbl_at) + " " + logDate
        }


        return creationDate
    }

    /**
     * Lists every field except repliesCount, and nests each reply's own toString through
     * replyList.
     */
    override fun toString(): String {
        return "Reply{" +
                "id=" + id +
                ", battleId=" + battleId +
                ", comment='" + comment + '\'' +
                ", creationDate='" + creationDate + '\'' +
                ", user=" + user +
                ", replyList=" + replyList +
                '}'
    }
}
