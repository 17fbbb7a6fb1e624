/*
 * Holds one battle as received from the server: ids, owner, two statements and images, vote
 * tallies and per-side percentages, topic, permissions and dates. The long constructor copies the
 * values and turns bare image, topic-image and location names into full URLs built from AppConfig
 * paths. Dates are stored raw and formatted on each read: the date getters convert to local time,
 * parse with DATE_PATTERN and build relative text from resources, so AppController.context must be
 * set first. takeVote folds a vote response into the vote fields, and the statement getters pass
 * text through Helper.decodeText.
 */
package com.alrafen.sociabatt.model

import android.text.format.DateUtils
import android.widget.TextView

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.utilities.Helper
import org.json.JSONObject

import java.io.Serializable
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Serializable with its backing fields, so a restored copy keeps the raw dates rather than
 * formatted text.
 */
class Battle : Serializable {

    var battleId: Int = 0
        private set
    var battleUid: String? = null
        private set
    var userId: Int = 0
        private set
    var userUniqueId: String? = null
        private set
    var username: String? = null
        private set
    var imageUrl: String? = null
        private set
    var name: String? = null
    var location: String? = null
        private set
    /**
     * Server date text as received; cleanCreatedDate and getCreatedDate parse it again on every
     * read.
     */
    private var rawCreatedDate: String? = null

    /**
     * Reads as getCreatedDate() formats it; writes keep the server's raw date.
     */
    var createdDate: String?
        @JvmName("formattedCreatedDate")
        get() = getCreatedDate()
        @JvmName("assignCreatedDate")
        set(value) {
            rawCreatedDate = value
        }
    /**
     * Raw extension date, which may hold the literal text "null" that getExtendDate treats as no
     * extension.
     */
    var dateAfterExtend: String? = null
        private set
    var endDate: String? = null
    var firstStatement: String? = null
    var secondStatement: String? = null
    var firstImage: String? = null
    var secondImage: String? = null
        private set
    var votesCount: Int = 0
        private set
    var repliesCount: Int = 0
    var isFavorite: Boolean = false
    var status: Int? = null
    var topicName: String? = null
        private set
    var topicImg: String? = null
        private set
    var topicId: String? = null
        private set
    /**
     * Holds the voted side as text, or "0" when takeVote records no vote.
     */
    var voteNumber: String? = null
    var voteStatus: Int = 0
    /**
     * Percentages stay as server strings and are replaced only when a vote response carries new
     * ones.
     */
    var sideOnePerc: String? = null
    var sideTwoPerc: String? = null
    var sideOneCount: String? = null
        private set
    var sideTwoCount: String? = null
        private set
    var permId: String? = null
        private set
    var permName: String? = null
        private set
    var type: String? = null
        private set
    var ownerVote: String? = null
        private set
    var lifeTime: String? = null
        private set

    /**
     * Decoded on each read, while firstStatement keeps the text exactly as the constructor got it;
     * secondStatement is read the same way.
     */
    val first_statement: String?
        get() = if (firstStatement != null) {
            Helper.decodeText(firstStatement!!)
        } else null
    val second_statement: String?
        get() = if (secondStatement != null) {
            Helper.decodeText(secondStatement!!)
        } else null

    private var timeStamp: Long = 0
    private var description: String? = null

    /**
     * Leaves every field at its declared default, so the fields with private setters change only
     * through takeVote.
     */
    constructor() {}

    /**
     * The first_statement and second_statement parameters share names with the decoded getters but
     * carry the raw text.
     */
    constructor(battleId: Int, battleUid: String?, userId: Int, uniqueId: String, username: String?,
                imageUrl: String?, name: String?, location: String?, createdDate: String?,
                dateAfterExtend: String?, endDate: String?, first_statement: String?,
                second_statement: String?, first_image: String?, second_image: String?,
                votes_count: Int, replies_count: Int, isFavorite: Boolean, status: Int, topicName: String?,
                topicImg: String?, topicId: String?, voteNumber: String?,
                voteStatus: Int, sideOnePerc: String?, sideTwoPerc: String?,
                sideOneCount: String?, sideTwoCount: String?, permId: String?,
                permName: String?, type: String?, ownerVote: String?, lifeTime: String?) {

        this.battleId = battleId
        this.battleUid = battleUid
        this.userId = userId
        this.userUniqueId = uniqueId
        this.username = username
        this.imageUrl = imageUrl
        this.name = name
        this.location = location
        // Goes through the createdDate property setter, so the raw server text lands in
        // rawCreatedDate.
        this.createdDate = createdDate
        this.dateAfterExtend = dateAfterExtend
        this.endDate = endDate
        this.isFavorite = isFavorite
        this.status = status
        this.topicName = topicName
        this.topicImg = topicImg
        this.topicId = topicId
        this.voteNumber = voteNumber
        this.voteStatus = voteStatus
        this.sideOnePerc = sideOnePerc
        this.sideTwoPerc = sideTwoPerc
        this.sideOneCount = sideOneCount
        this.sideTwoCount = sideTwoCount
        this.permId = permId
        this.permName = permName
        this.type = type
        this.ownerVote = ownerVote
        this.lifeTime = lifeTime

        // Empty statements leave the fields null, so the decoded getters then return null.
        if (first_statement != null && first_statement.length > 0) {
            this.firstStatement = first_statement
        }

        if (second_statement != null && second_statement.length > 0) {
            this.secondStatement = second_statement
        }

        // Example: userId 12, uniqueId "ab" and first_image "p.jpg" give URL_PATH_BATTLE1 +
        // "12_ab/p.jpg"; the second image follows the same scheme with URL_PATH_BATTLE2.
        if (first_image != null && first_image.length > 0) {
            this.firstImage = AppConfig.URL_PATH_BATTLE1 + userId + "_" + uniqueId + "/" + first_image
        }

        if (second_image != null && second_image.length > 0) {
            this.secondImage = AppConfig.URL_PATH_BATTLE2 + userId + "_" + uniqueId + "/" + second_image
        }

        // topicImg was assigned raw above and is replaced by the full URL only when non-empty;
        // location follows the same rule with the countries path.
        if (topicImg != null && topicImg.length > 0) {
            this.topicImg = AppConfig.URL_PATH_TOPICS + topicImg
        }

        if (location != null && location.length > 0) {
            this.location = AppConfig.URL_PATH_COUNTRIES + location
        }

        this.votesCount = votes_count
        this.repliesCount = replies_count
    }

    /** Keeps a set_unset_vote answer for [side], so that the next redraw of the battle shows it. */
    fun takeVote(voteObject: JSONObject, side: Int) {
        // Only a "case" of exactly "voted" counts as a vote, and any other value clears it; a
        // missing "case" or "count" key makes getString throw JSONException.
        val voted = voteObject.getString("case") == "voted"
        voteStatus = if (voted) 1 else 0
        // Example: side 2 with "voted" gives "2", while an unvote gives "0".
        voteNumber = if (voted) side.toString() else "0"
        // A count that is not an integer string throws NumberFormatException after voteStatus and
        // voteNumber have already changed.
        votesCount = voteObject.getString("count").toInt()
        // When a key is absent, optString falls back to the current percentage, so the old value
        // is kept.
        sideOnePerc = voteObject.optString("voteSideOnePerc", sideOnePerc)
        sideTwoPerc = voteObject.optString("voteSideTwoPerc", sideTwoPerc)
    }

    /**
     * Like getCreatedDate, except that the time is appended only up to 86400 seconds; older dates
     * show the relative span alone.
     */
    val cleanCreatedDate: String
        get() {
            val context = AppController.context
            val originalFormat = SimpleDateFormat(AppConfig.DATE_PATTERN)
            var createdDate: Date? = null
            try {
                createdDate = originalFormat.parse(Helper.convertInLocalTime(this.rawCreatedDate))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // A parse failure is printed and yields an empty string.
            if (createdDate == null) return ""
            val time = createdDate!!.time
            val df = SimpleDateFormat(AppConfig.TIME_PATTERN)
            val timeStamp = df.format(createdDate)
            var dateString = DateUtils.getRelativeTimeSpanString(time).toString()
            val diff = Helper.getDateDifference(createdDate, "seconds")
            // With diff in seconds from Helper.getDateDifference, 60 gives the just-now label,
            // 3600 gives the span plus lbl_at and the time with a leading space, and 90000 gives
            // the span alone.
            if (diff <= 85) {
                dateString = context!!.resources.getString(R.string.lbl_just_now)
            } else if (diff <= 86400) {
                dateString = " $dateString ${context!!.resources.getString(R.string.lbl_at)} $timeStamp"
            }
            return dateString
        }

    /**
     * Converts the raw date to local time and parses it. Up to 85 seconds it returns the just-now
     * label; beyond that it returns the relative span, lbl_at and the time, with a leading space.
     */
    fun getCreatedDate(): String {

        val context = AppController.context
        val originalFormat = SimpleDateFormat(AppConfig.DATE_PATTERN)
        var createdDate: Date? = null
        var timeStamp: String? = null
        try {
            createdDate = originalFormat.parse(Helper.convertInLocalTime(this.rawCreatedDate))

            val df = SimpleDateFormat(AppConfig.TIME_PATTERN)
            timeStamp = df.format(createdDate!!)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Parse failures are printed and return an empty string; past this point a null
        // AppController.context throws.
        if (createdDate == null) return ""
        val time = createdDate!!.time
        val dateString = DateUtils.getRelativeTimeSpanString(time).toString()
        val diff = Helper.getDateDifference(createdDate!!, "seconds")
        return if (diff <= 85) {
            context!!.resources.getString(R.string.lbl_just_now)
        } else {
            " $dateString ${context!!.resources.getString(R.string.lbl_at)} $timeStamp"
        }
    }

    /**
     * Formats dateAfterExtend with the same steps and 85-second threshold as getCreatedDate.
     */
    fun getExtendDate(): String {

        val context = AppController.context
        val originalFormat = SimpleDateFormat(AppConfig.DATE_PATTERN)
        var DateAfterExtend: Date? = null
        var timeStamp = ""
        var returnString = ""

        // The literal text "null" or an unparseable date counts as no extension, and the result is
        // then an empty string. Unlike getCreatedDate, the result has no leading space.
        if (dateAfterExtend != "null") {
            try {
                DateAfterExtend = originalFormat.parse(Helper.convertInLocalTime(dateAfterExtend))
                val df = SimpleDateFormat(AppConfig.TIME_PATTERN)
                timeStamp = df.format(DateAfterExtend!!)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Reached after a printed parse failure, and returns the still-empty result.
            if (DateAfterExtend == null) return returnString
            val time = DateAfterExtend!!.time
            val dateString = DateUtils.getRelativeTimeSpanString(time).toString()
            val diff = Helper.getDateDifference(DateAfterExtend!!, "seconds")
            returnString = if (diff <= 85) {
                context!!.resources.getString(R.string.lbl_just_now)
            } else {
                "$dateString ${context!!.resources.getString(R.string.lbl_at)} $timeStamp"
            }
        }

        return returnString
    }

    /**
     * Stores the raw extension date; the extendDate setter routes here as well.
     */
    fun setExtendDate(dateAfterExtend: String?) {
        this.dateAfterExtend = dateAfterExtend
    }

    /**
     * Reads as getExtendDate() formats it; writes keep the server's raw date.
     */
    var extendDate: String?
        @JvmName("formattedExtendDate")
        get() = getExtendDate()
        @JvmName("assignExtendDate")
        set(value) {
            setExtendDate(value)
        }

    /**
     * Assigns through the createdDate property setter, so the value is kept raw rather than
     * formatted.
     */
    fun setCreatedDate(created_date: String?) {
        this.createdDate = created_date
    }

    /**
     * The battle id under the name older callers use.
     */
    fun getmId(): Int {
        return battleId
    }

    /**
     * The topic id as a number; 0 when there is none.
     */
    val topic: Int
        get() = topicId?.toIntOrNull() ?: 0


    /**
     * Passes the current time first and the end date in milliseconds second, under the names
     * lifeEnd and lifeStart; Helper.setCountDownTimer decides what the TextView shows.
     */
    fun setBattleCountDownTimer(mCountDown: TextView) {
        val lifeEnd = System.currentTimeMillis()
        val tempdate = Helper.convertInLocalTime(endDate)
        val lifeStart = Helper.getMilliFromDate(tempdate)
        Helper.setCountDownTimer(lifeEnd, lifeStart, mCountDown)
    }

    companion object {

        /**
         * Removes every double quote from the name, so "\"War\"" becomes War; a null name makes
         * the !! throw NullPointerException.
         */
        fun getName(bat: Battle): String {
            var battleName = bat.name
            battleName = battleName!!.replace("\"", "")
            return battleName
        }
    }
}
