/*
 * Models one activity notification and renders it as user-facing text. The constructor copies its
 * arguments into properties and opens a SessionManager on AppController.context, so that context
 * must be non-null before any instance is built. creationDate and getTimeStamp both parse the
 * stored timeStamp with DATE_PATTERN after Helper.convertInLocalTime; the first yields a Date or
 * null, the second relative text. commentNotify picks a sentence by activityType, joining
 * senderName, localized resource strings and the quoted itemName. It compares itemUid with the
 * session's userId to choose between the "your battle" and generic comment wording.
 */
package com.alrafen.sociabatt.model

import android.text.format.DateUtils
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The sixteen constructor parameters are plain values rather than properties, so the init block
 * below must assign each one to the matching declared property.
 */
class Notification(senderId: Int, receiverId: Int, senderName: String, activityId: String,
                   activityType: String, itemName: String, itemId: String, itemType: String, itemUid: Int,
                   imgSender: String, timeStamp: String, itemOwnerName: String, itemIdTemp: Int, is_read: Int, is_hidden: Int, count: Int) {

    /**
     * Created once per instance in init and read only by commentNotify to learn the current user's
     * id.
     */
    private val session: SessionManager
    var senderId: Int = 0
    val receiverId: Int
    private val senderName: String
    val activityId: String
    val activityType: String
    val itemName: String
    val itemId: String
    val itemType: String
    /**
     * Owner id of the item; writable only from inside this class, and compared with session.userId
     * in commentNotify.
     */
    var itemUid: Int = 0
        private set
    val imgSenderUrl: String
    private val timeStamp: String
    val itemOwnerName: String
    val itemIdTemp: Int
    private val is_read: Int
    private val is_hidden: Int
    val count: Int

    /**
     * Parsed again on each read; returns null when the converted timeStamp does not match
     * DATE_PATTERN, since the ParseException is only printed.
     */
    val creationDate: Date?
        get() {
            var date: Date? = null


            val format = SimpleDateFormat(AppConfig.DATE_PATTERN)


            try {
                date = format.parse(Helper.convertInLocalTime(timeStamp))
            } catch (e: ParseException) {
                e.printStackTrace()
            }


            return date
        }

    /**
     * Built anew on each read. When count equals NOTIFICATIONS_GROUP_COUT the text names only the
     * sender. Any other count inserts lbl_and, the formatted count and lbl_others, giving a shape
     * of sender, and, N, others, then the action and the quoted item name.
     */
    val commentNotify: String
        get() {
            var commentNotify = ""
            // The count is passed through Helper.formatLongNumber as a Long before it is placed in
            // the grouped wording.
            var tempCount = String.format("%s", Helper.formatLongNumber(count.toLong()))

            when (activityType) {

                "comment" -> {

                    // Comments on an item owned by the signed-in user use
                    // msg_commented_on_your_battle; comments on anyone else's item use
                    // msg_commented_on_battle.
                    if (itemUid == session.userId) {

                        if (count == AppConfig.NOTIFICATIONS_GROUP_COUT) {
                            commentNotify = senderName + " "
                            commentNotify += AppController.context!!.resources.getString(R.string.msg_commented_on_your_battle) +
                                    " \"" + itemName + "\""
                        } else {
                            commentNotify = senderName + " "
                            commentNotify += AppController.context!!.resources.getString(R.string.lbl_and) +
                                    " " + tempCount + " " +
                                    AppController.context!!.resources.getString(R.string.lbl_others) + " " +
                                    AppController.context!!.resources.getString(R.string.msg_commented_on_your_battle) +
                                    " \"" + itemName + "\""
                        }
                    } else {
                        if (count == AppConfig.NOTIFICATIONS_GROUP_COUT) {
                            commentNotify = senderName
                            commentNotify += " " +
                                    AppController.context!!.resources.getString(R.string.msg_commented_on_battle) +
                                    " \"" + itemName + "\""
                        } else {
                            commentNotify = senderName
                            commentNotify += " " + AppController.context!!.resources.getString(R.string.lbl_and) +
                                    " " + tempCount + " " +
                                    AppController.context!!.resources.getString(R.string.lbl_others) + " " +
                                    AppController.context!!.resources.getString(R.string.msg_commented_on_battle) +
                                    " \"" + itemName + "\""
                        }
                    }
                }

                "invite_battle" -> {
                    if (count == AppConfig.NOTIFICATIONS_GROUP_COUT) {
                        commentNotify = senderName
                        commentNotify += " " + AppController.context!!.resources.getString(R.string.msg_inviting) +
                                " \"" + itemName + "\""
                    } else {
                        commentNotify = senderName
                        commentNotify += " " + AppController.context!!.resources.getString(R.string.lbl_and) +
                                " " + tempCount + " " +
                                AppController.context!!.resources.getString(R.string.lbl_others) + " " +
                                AppController.context!!.resources.getString(R.string.msg_inviting) +
                                " \"" + itemName + "\""
                    }
                }

                "create_battle" -> {
                    // Creation, like reply and mention_tagging below, ignores count and always
                    // names only the sender.
                    commentNotify = senderName
                    commentNotify += " " + AppController.context!!.resources.getString(R.string.msg_battle_creation) +
                            " \"" + itemName + "\""
                }

                "reply" -> {
                    commentNotify = senderName
                    commentNotify += " " + AppController.context!!.resources.getString(R.string.msg_comment_reply) +
                            " \"" + itemName + "\""
                }

                "vote_on_battle" -> {
                    if (count == AppConfig.NOTIFICATIONS_GROUP_COUT) {

                        commentNotify = senderName + " "
                        commentNotify += AppController.context!!.resources.getString(R.string.msg_vote_batle) +
                                " \"" + itemName + "\""
                    } else {
                        commentNotify = senderName + " "
                        commentNotify += AppController.context!!.resources.getString(R.string.lbl_and) +
                                " " + tempCount + " " +
                                AppController.context!!.resources.getString(R.string.lbl_others) + " " +
                                AppController.context!!.resources.getString(R.string.msg_vote_batle) +
                                " \"" + itemName + "\""
                    }
                }

                "mention_tagging" -> {
                    commentNotify = senderName + " "
                    commentNotify += AppController.context!!.resources.getString(R.string.lbl_tagging) +
                            " \"" + itemName + "\""
                }

                "vote" -> {
                }

                "follow" -> {
                    // Follow text has no item name; it ends with msg_following after the sender or
                    // the grouped phrase.
                    if (count == AppConfig.NOTIFICATIONS_GROUP_COUT) {
                        commentNotify = senderName + " "
                        commentNotify = commentNotify + AppController.context!!.resources.getString(R.string.msg_following)
                    } else {
                        commentNotify = senderName + " "
                        commentNotify += AppController.context!!.resources.getString(R.string.lbl_and) + " " + tempCount +
                                " " + AppController.context!!.resources.getString(R.string.lbl_others) + " " +
                                AppController.context!!.resources.getString(R.string.msg_following)
                    }
                }

                "report" -> {
                    // Report text leaves out the sender: it is msg_report_on, the quoted item
                    // name, then msg_reporting.
                    commentNotify = AppController.context!!.resources.getString(R.string.msg_report_on)
                    commentNotify += " \"" + itemName + "\"" + " " +
                            AppController.context!!.resources.getString(R.string.msg_reporting)
                }
            }


            // The vote type and any activityType not listed leave the result as the empty string.
            return commentNotify
        }

    init {
        // Needs AppController.context to be non-null; the !! throws otherwise, so construction
        // fails before any other field is assigned.
        session = SessionManager(AppController.context!!)
        this.senderId = senderId
        this.receiverId = receiverId

        this.senderName = senderName

        this.activityId = activityId
        this.activityType = activityType
        this.itemName = itemName
        this.itemId = itemId
        this.itemType = itemType
        this.itemUid = itemUid
        this.imgSenderUrl = imgSender
        this.timeStamp = timeStamp
        this.itemOwnerName = itemOwnerName
        this.itemIdTemp = itemIdTemp
        this.is_read = is_read
        this.is_hidden = is_hidden
        this.count = count
    }

    /**
     * Unlike the timeStamp field it reads, this returns display text. It gives the raw timeStamp
     * when parsing fails, a hard-coded Just now for differences up to 85 seconds, and otherwise
     * the relative span from DateUtils.
     */
    fun getTimeStamp(): String {
        var date: Date? = null

        val format = SimpleDateFormat(AppConfig.DATE_PATTERN)


        try {
            date = format.parse(Helper.convertInLocalTime(timeStamp))
            SimpleDateFormat(AppConfig.TIME_PATTERN).format(date)
        } catch (e: ParseException) {
            e.printStackTrace()
            return timeStamp
        }

        // Relative to the current time; for example, a parsed date two hours back gives a span
        // such as 2 hours ago.
        var timeAgo: String? = DateUtils.getRelativeTimeSpanString(date!!.time).toString()

        val min = Helper.getDateDifference(date, "seconds")

        // With the value from Helper.getDateDifference(date, "seconds"), 85 yields Just now and 86
        // keeps the relative span.
        if (min <= 85) {
            timeAgo = "Just now"
        }

        return timeAgo!!
    }

    /**
     * Returns senderName unchanged; it sets nothing.
     */
    fun setCommentNotify(): String {
        return senderName
    }
}
