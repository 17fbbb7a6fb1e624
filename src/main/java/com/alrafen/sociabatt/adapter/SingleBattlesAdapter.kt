/*
 * Binds a RecyclerView whose first element is a Battle shown as a header card and whose later
 * elements are Reply comments, each with its own nested reply list. The adapter's battle field is
 * set from index 0 in onCreateViewHolder before BattleViewHolder is built, because that holder's
 * init picks statement or image views from battle.type. onBindViewHolder sets it again, and click
 * handlers, the countdown and the result popup read it when they run. A header bind starts one
 * CountDownTimer for the time left until the battle's end date; when that time is already zero, or
 * when the timer finishes, setBattleResultTextView writes won, lost or draw from the side
 * percentages and the owner's vote. Popups share the mPopupWindow field and dim the passed
 * backgroundOverlay by setting its foreground alpha to 180, which their buttons set back to 0,
 * while reports from the battle menu and comment long presses are sent through executeReporting.
 */
package com.alrafen.sociabatt.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.asynctask.AsyncTaskParams
import com.alrafen.sociabatt.asynctask.SetReporting
import com.alrafen.sociabatt.interfaceHandler.CommentInterface
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.model.Reply
import com.alrafen.sociabatt.model.User
import com.alrafen.sociabatt.preferences.PrefManager
import com.alrafen.sociabatt.utilities.AnimHelper
import com.alrafen.sociabatt.utilities.BragBattle
import com.alrafen.sociabatt.utilities.CircleProgressBarDrawable
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager

import io.github.ponnamkarthik.richlinkpreview.RichLinkViewTwitter

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * battleList is held by reference, so clear and addAll change the caller's own list, and a null
 * list gives zero rows. backgroundOverlay needs a foreground drawable, because the popups set that
 * drawable's alpha directly.
 */
class SingleBattlesAdapter(val mContext: Context, val session: SessionManager, val battleList: ArrayList<Any>?, val backgroundOverlay: FrameLayout, val replyProcess: CommentInterface) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the most recently created popup: the result popup, the reply popup or the show-more
     * popup. Creating one replaces the reference, so later dismiss calls act on whichever popup
     * was created last.
     */
    private var mPopupWindow: PopupWindow? = null
    /**
     * Set to true by the win branch's brag handlers and to false by the loss branch, then passed
     * to BragBattle.bragBattlePopup.
     */
    private var winner: Boolean = false
    /**
     * The header's single countdown. onBindViewHolder cancels any previous one before starting
     * another, and onDetachedFromRecyclerView cancels it.
     */
    private var battleCountDown: CountDownTimer? = null
    /**
     * Extra report text that executeReporting sends with each report and resets to empty
     * afterwards.
     */
    var reasonComment = ""
    var commentId: String? = null
    var userId: Int? = null
    var battleId: Int? = null
    /**
     * Milliseconds from now until the battle's end date, or 0 when the end has passed; the value 0
     * selects the ended-battle paths in onBindViewHolder.
     */
    var totalMillis: Long = 0
    var isVoted: Int = 0
    var voteNumber: Int = 0
    /**
     * The battle shown by the header, shared by both holders, the listeners, the popup and the
     * result text; each header create and bind replaces it.
     */
    var battle: Battle? = null
    var modeType: String? = null
    var language: String? = null
    var battleUserId: Int = 0
    /**
     * SettingClick sets this to true when the session user owns the battle, and it then selects
     * the owner menu.
     */
    var owner = false
    var battleId1: Int = 0
    var bragBattle = false
    /**
     * The Reply most recently bound; each comment-row bind overwrites it.
     */
    var comment: Reply? = null
    var doDelete = false
    var draw = false
    var duplicateBattle = false
    var invitebattle = false
    var reopenBattle = false
    var winningBattle = false
    var battleTitle1 = ""


    /**
     * Only view type TYPE_HEADER builds the battle card; every other value builds a comment row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view: RecyclerView.ViewHolder
        // Header rows take the battle from index 0 before the holder is built, because
        // BattleViewHolder's init reads battle.type to decide which views to look up.
        if (viewType == TYPE_HEADER) {
            if (battleList != null) {
                battle = battleList[0] as Battle
            }
            var battleView: View? = null
            // Only the types "statement" and "image" inflate a header layout.
            if (battle?.type == "statement") {
                battleView = LayoutInflater.from(parent.context).inflate(R.layout.statement_single_battle, parent, false)
            } else if (battle?.type == "image") {
                battleView = LayoutInflater.from(parent.context).inflate(R.layout.image_single_battle, parent, false)
            }
            view = BattleViewHolder(battleView!!)
        } else {
            // This also covers the -1 that getItemViewType returns for positions past 1, so those
            // positions become comment rows too.
            val commentAdapter = LayoutInflater.from(parent.context).inflate(R.layout.comment_list, parent, false)
            view = ItemViewHolder(commentAdapter)
        }
        return view
    }


    /**
     * Dispatches on the holder's class rather than on the view type: a BattleViewHolder gets the
     * full battle card and an ItemViewHolder gets one comment.
     */
    override fun onBindViewHolder(holderView: RecyclerView.ViewHolder, position: Int) {
        if (holderView is BattleViewHolder) {
            if (battleList != null) {
                // Reads the header element again, so battle matches this position even if the list
                // changed after the holder was created.
                battle = battleList[position] as Battle
            }
            setToolTip(holderView)
            // Example: if the end date, converted to local time, is 90,000 ms after now,
            // totalMillis becomes 90000 and a timer starts; if the end has already passed,
            // totalMillis stays 0.
            totalMillis = 0
            val startTime = System.currentTimeMillis()
            val endTime = Helper.getMilliFromDate(Helper.convertInLocalTime(battle!!.endDate))
            // The settings button carries the row position; SettingClick falls back to "0" when no
            // tag is set.
            holderView.setting.tag = position
            if (endTime > startTime)
                totalMillis = endTime - startTime
            // The finished label is the default text; a running timer overwrites it on its first
            // tick.
            holderView.battleTimer.text = AppController.getContext()?.resources?.getString(R.string.lbl_time_finished)
            // Perform battle timer count down action
            battleCountDown?.cancel()
            battleCountDown = null
            if (totalMillis != 0L)
                // The previous timer is cancelled and a new one starts on every header bind,
                // ticking every 1000 ms. The timer holds this holder, and its onFinish reads the
                // adapter's battle field at the moment it fires.
                battleCountDown = object : CountDownTimer(totalMillis, 1000) {

                    override fun onTick(millisUntilFinished: Long) {

                        // Each field is the remainder after the next larger unit. For 93,784,000
                        // ms: days 1, hours 26 - 24 = 2, minutes 1563 - 1560 = 3, seconds 93784 -
                        // 93780 = 4, which gives "01 d: 02 h: 03 m: 04 s+".
                        val text = String.format(
                                "%02d d: %02d h: %02d m: %02d s+",
                                TimeUnit.MILLISECONDS.toDays(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                        // The full d/h/m/s text appears only when less than a day is left. With
                        // one or more whole days left, only the day count is shown; the example
                        // above shows "1 days left".
                        if (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) <= 0)
                            holderView.battleTimer.text = text
                        else
                            holderView.battleTimer.text = String.format("%s days left", TimeUnit.MILLISECONDS.toDays(millisUntilFinished))
                        // True when no days or hours remain, the minute part is at most 1 and the
                        // second part is at most 1. For example, 61,500 ms (1 minute, 1 second) or
                        // 500 ms both qualify, but at 30,000 ms the second part is 30 and nothing
                        // changes. When true, the result view is shown and the tooltip check runs
                        // again.
                        if (TimeUnit.MILLISECONDS.toDays(millisUntilFinished) <= 0 && TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)) <= 0 && TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)) <= 1 && TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)) <= 1) {
                            holderView.battleResult1.visibility = View.VISIBLE
                            setToolTip(holderView)
                        }
                        if (text == "00d: 00h: 00m: 00s+") {
                            holderView.battleResult1.visibility = View.VISIBLE
                            setToolTip(holderView)
                        }
                    }

                    override fun onFinish() {
                        setBattleResultTextView(holderView.battleResult1)
                    }
                }.start()
            // Images load only when their fields are non-null. A null topicImg or location leaves
            // whatever the view already shows, and location is parsed as an image URI for the
            // flag.
            if (battle!!.topicImg != null) {
                val uri = Uri.parse(battle!!.topicImg)
                holderView.battleTopicImage.hierarchy.setProgressBarImage(CircleProgressBarDrawable())
                holderView.battleTopicImage.setImageURI(uri)
            }
            if (battle!!.location != null) {
                val uri = Uri.parse(battle!!.location)
                holderView.flag.setImageURI(uri)
            }
            holderView.battleTitle.text = Battle.getName(battle!!)
            // permId "1" shows the public icon and "2" the friends icon; any other value leaves
            // the current image in place.
            if (battle!!.permId == "1")
                holderView.battlePermission.setActualImageResource(R.drawable.perm_public)
            else if (battle!!.permId == "2")
                holderView.battlePermission.setActualImageResource(R.drawable.perm_friend)
            if (battle!!.location == AppController.getContext()?.resources?.getString(R.string.lbl_select_country)) {
                holderView.userFullName.text = String.format("%s", battle!!.username)
            } else {
                holderView.userFullName.text = String.format("%s", battle!!.username)
            }
            if (battle!!.extendDate != "") {
                holderView.battleCreatedOn.text = battle!!.createdDate
            } else {
                holderView.battleCreatedOn.text = battle!!.createdDate
            }
            val defUri = Helper.getDefaultImage("")
            // The default avatar is set first, so an empty imageUrl still shows an image. A
            // non-empty URL then replaces it with a circular crop.
            holderView.userProfile.setImageURI(defUri)
            if (battle!!.imageUrl != "") {
                val uri = Uri.parse(battle!!.imageUrl)
                val roundingParams = RoundingParams.fromCornersRadius(5f)
                roundingParams.setRoundAsCircle(true)
                val hierarchy = holderView.userProfile.hierarchy
                hierarchy.roundingParams = roundingParams
                holderView.userProfile.setImageURI(uri)
            }
            // finishDate stays null when parsing fails. The checks below use it only when
            // voteNumber is "0", because || skips its right-hand side when the left side is true.
            val simpleDateFormat = SimpleDateFormat(AppConfig.DATE_PATTERN)
            var finishDate: Date? = null
            try {
                finishDate = simpleDateFormat.parse(Helper.convertInLocalTime(battle!!.endDate))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // An ended battle starts no timer, so its result text is written here instead of in
            // onFinish.
            if (totalMillis == 0L) {
                setBattleResultTextView(holderView.battleResult1)
            }
            // isFavorite is read with !!, so it must be non-null. The favorite icon is set to
            // shown or hidden on every bind, so a reused view does not keep the other state.
            val favbattle: Boolean = battle?.isFavorite!!

            if (favbattle) {
                holderView.isFavoriteBattle.visibility = View.VISIBLE
            } else {
                holderView.isFavoriteBattle.visibility = View.GONE
            }

            if (battle!!.type == "statement") {

                // Statement padding defaults to 50 px top and bottom. Once percentages are shown,
                // it changes to 20 px top and 90 px bottom.
                holderView.battleFirstStatement?.setPadding(0, 50, 0, 50)
                holderView.battleSecondStatement?.setPadding(0, 50, 0, 50)

                if (holderView.battleFirstStatement != null) {
                    holderView.battleFirstStatement?.text = battle!!.first_statement
                }
                if (holderView.battleSecondStatement != null) {
                    holderView.battleSecondStatement?.text = battle!!.second_statement
                }
                // Percentages show once the user has voted or the battle has ended
                if (battle!!.voteNumber != "0" || finishDate!!.compareTo(Date()) < 0) {
                    holderView.battleFirstStatement?.setPadding(0, 20, 0, 90)
                    holderView.battleSecondStatement?.setPadding(0, 20, 0, 90)
                    holderView.battleStatementFirstPercentageOverlay!!.visibility = View.VISIBLE
                    holderView.battleStatementSecondPercentageOverlay!!.visibility = View.VISIBLE
                    holderView.battleStatementFirstPercentage?.visibility = View.VISIBLE
                    holderView.battleStatementSecondPercentage?.visibility = View.VISIBLE
                    if (holderView.battleStatementFirstPercentage != null) {
                        holderView.battleStatementFirstPercentage?.text = battle!!.sideOnePerc + "%"
                    }
                    if (holderView.battleStatementSecondPercentage != null) {
                        holderView.battleStatementSecondPercentage?.text = battle!!.sideTwoPerc + "%"
                    }
                }

                // The statements and the vs label start as GONE from the holder's init and become
                // visible here.
                holderView.battleFirstStatement?.visibility = View.VISIBLE
                holderView.battleSecondStatement?.visibility = View.VISIBLE
                holderView.statementVs?.visibility = View.VISIBLE
                // Both backgrounds are cleared first, which removes a highlight left by an earlier
                // bind before the voted side is marked below.
                holderView.battleFirstStatement?.setBackgroundResource(0)
                holderView.battleSecondStatement?.setBackgroundResource(0)

                // session.userId is compared with the battle's userId; a null session id counts as
                // a viewer who is not the owner.
                val sessionId = session.userId;
                val userId = battle!!.userId;

                // Only viewers other than the owner see their vote highlighted: voteNumber "1"
                // marks the first statement and "2" the second. The night drawable is used when
                // the default night mode is MODE_NIGHT_YES.
                if (sessionId == null || sessionId != userId) {
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                        if (battle!!.voteNumber == "1") {
                            holderView.battleFirstStatement?.setBackgroundResource(R.drawable.vote_highlight_border)
                        } else if (battle!!.voteNumber == "2") {
                            holderView.battleSecondStatement?.setBackgroundResource(R.drawable.vote_highlight_border)
                        }
                    } else {
                        if (battle!!.voteNumber == "1") {
                            holderView.battleFirstStatement?.setBackgroundResource(R.drawable.vote_highlight_border_night)
                        } else if (battle!!.voteNumber == "2") {
                            holderView.battleSecondStatement?.setBackgroundResource(R.drawable.vote_highlight_border_night)
                        }
                    }
                }

                val sessionUser = session.userId;
                val battleUser = battle!!.userId;

                // The owner cannot click either statement. For everyone else, clickability is left
                // as the layout and init define it.
                if (sessionUser != null && sessionUser == battleUser) {
                    holderView.battleFirstStatement?.isClickable = false
                    holderView.battleSecondStatement?.isClickable = false
                }

            } else if (battle!!.type == "image") {

                // Ended battles (totalMillis 0) make both images unclickable and running battles
                // make them clickable. The owner check further down can turn clicks off again.
                if (totalMillis == 0L) {

                    holderView.battleFirstImage?.isClickable = false
                    holderView.battleSecondImage?.isClickable = false
                } else {
                    holderView.battleFirstImage?.isClickable = true
                    holderView.battleSecondImage?.isClickable = true
                }

                // Percentages show once the user has voted or the battle has ended
                if (battle!!.voteNumber != "0" || finishDate!!.compareTo(Date()) < 0) {

                    holderView.battleImageFirstPercentageOverlay!!.visibility = View.VISIBLE
                    holderView.battleImageSecondPercentageOverlay!!.visibility = View.VISIBLE
                    holderView.battleImageFirstPercentage?.visibility = View.VISIBLE
                    holderView.battleImageSecondPercentage?.visibility = View.VISIBLE

                    if (holderView.battleImageFirstPercentage != null) {
                        holderView.battleImageFirstPercentage?.text = battle!!.sideOnePerc + "%"
                    }
                    if (holderView.battleImageSecondPercentage != null) {
                        holderView.battleImageSecondPercentage?.text = battle!!.sideTwoPerc + "%"
                    }

                }
                holderView.imageVs?.visibility = View.VISIBLE
                holderView.battleFirstImage?.hierarchy?.setProgressBarImage(CircleProgressBarDrawable())
                holderView.battleSecondImage?.hierarchy?.setProgressBarImage(CircleProgressBarDrawable())
                // Each image loads only from a non-empty URI; the progress drawable set just above
                // shows while it loads.
                if (battle!!.secondImage != null && battle!!.secondImage != "") {
                    holderView.battleSecondImage?.setImageURI(Uri.parse(battle!!.secondImage))
                }
                holderView.battleSecondImage?.visibility = View.VISIBLE

                if (battle!!.firstImage != null && battle!!.firstImage != "") {
                    holderView.battleFirstImage?.setImageURI(Uri.parse(battle!!.firstImage))

                }
                holderView.battleFirstImage?.visibility = View.VISIBLE
                // Both backgrounds are cleared before the voted image gets its green background.
                holderView.battleFirstImage?.setBackgroundResource(0)
                holderView.battleSecondImage?.setBackgroundResource(0)

                val sessionId = session.userId;
                val userId = battle!!.userId;

                // For viewers other than the owner, the voted image gets the main_green background
                // and 10 px padding on each side, so the green shows as a band around the image.
                if (sessionId == null || sessionId != userId) {
                    if (battle!!.voteNumber == "1") {
                        holderView.battleFirstImage?.setBackgroundResource(R.color.main_green)
                        holderView.battleFirstImage?.setPadding(10, 10, 10, 10)
                    } else if (battle!!.voteNumber == "2") {
                        holderView.battleSecondImage?.setBackgroundResource(R.color.main_green)
                        holderView.battleSecondImage?.setPadding(10, 10, 10, 10)
                    }
                }
                val sessionUser = session.userId;
                val battleUser = battle!!.userId;

                if (sessionUser != null && sessionUser == battleUser) {
                    holderView.battleFirstImage?.isClickable = false
                    holderView.battleSecondImage?.isClickable = false
                }

            }

            // Counts are formatted by Helper.formatLongNumber. The comment label is singular only
            // for exactly 1, while the vote label is plural only above 1: 0 comments uses the
            // plural label, but 0 votes uses the singular one.
            holderView.battleCommentCount.text = String.format("%s", Helper.formatLongNumber(battle!!.repliesCount.toLong()))
            if (battle!!.repliesCount == 1)
                holderView.battleCommentCountLabel.text = AppController.getContext()?.resources?.getString(R.string.lbl_comment)
            else
                holderView.battleCommentCountLabel.text = AppController.getContext()?.resources?.getString(R.string.lbl_comments)
            holderView.battleVoteCount.text = String.format("%s", Helper.formatLongNumber(battle!!.votesCount.toLong()))
            if (battle!!.votesCount > 1)
                holderView.battleVoteCountLabel.text = AppController.getContext()?.resources?.getString(R.string.lbl_votes)
            else
                holderView.battleVoteCountLabel.text = AppController.getContext()?.resources?.getString(R.string.lbl_vote)

        } else if (holderView is ItemViewHolder) {
            // The more-replies link is hidden on every bind and shown again below only for
            // comments with enough replies.
            holderView.showMoreRepliesLink.visibility = View.GONE
            // Only Reply elements are bound; any other element at a comment position leaves the
            // row as it was inflated.
            if (battleList?.get(position) is Reply) {
                comment = battleList!![position] as Reply
                // These tags hold the adapter position. ReplyLongClickListener uses the position to
                // index battleList, and ReplyClickListener passes it on with the comment.
                holderView.username.tag = position
                holderView.user_profile.tag = position
                holderView.replyLink.tag = position
                holderView.replyList.tag = position
                holderView.showMoreRepliesLink.tag = position
                // A comment without a user shows no name.
                holderView.username.text = if (comment?.user != null) User.getFullName(comment?.user!!) else null
                holderView.timestamp.text = comment?.getCreationDate()
                holderView.replyText.text = comment?.comment

                // The default avatar goes in first; a non-empty avatarUrl then replaces it with a
                // circular crop.
                val defUri = Helper.getDefaultImage("")
                holderView.user_profile.setImageURI(defUri)

                if (comment?.user?.avatarUrl != "") {
                    val uri = Uri.parse(comment?.user?.avatarUrl)
                    val roundingParams = RoundingParams.fromCornersRadius(5f)
                    roundingParams.setRoundAsCircle(true)
                    val hierarchy = holderView.user_profile.hierarchy
                    hierarchy.roundingParams = roundingParams
                    holderView.user_profile.setImageURI(uri)
                }
                holderView.itemView.tag = position
                holderView.commentLayout.tag = position
                // Each bind gives the nested list a new layout manager, animator and
                // ReplyListAdapter, built from this comment's replies and the battle owner's id.
                // With no battle loaded, the nested adapter is null and the list shows nothing.
                holderView.replyList.layoutManager = LinearLayoutManager(mContext)
                holderView.replyList.itemAnimator = DefaultItemAnimator()
                holderView.repliesListAdapter = if (battle != null) ReplyListAdapter(mContext, comment?.replyList, session, battle!!.userId) else null
                holderView.replyList.adapter = holderView.repliesListAdapter
                // The link appears at four or more replies; three replies leave it hidden.
                if (comment?.replyList?.size!! >= 4) {
                    holderView.showMoreRepliesLink.visibility = View.VISIBLE
                }
                // A rich preview is attached only when the comment text is both a valid URL and
                // contains a link; other comments hide the card a recycled holder may still show.
                holderView.richLinkView.visibility = View.GONE
                if (Helper.isValidUrl(comment?.comment) && Helper.isHasLink(comment?.comment)) {
                    holderView.richLinkView.visibility = View.VISIBLE
                    holderView.richLinkView.setLink(comment!!.comment, Helper.richLinkViewListener())
                }
            }

        }
    }

    /**
     * Stops the countdown when the RecyclerView releases this adapter, so the timer no longer
     * writes into the header's views.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        battleCountDown?.cancel()
        battleCountDown = null
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return battleList?.size ?: 0
    }

    /**
     * Empties the constructor's list in place, header included, and redraws every row.
     */
    fun clear() {
        battleList?.clear()
        notifyDataSetChanged()
    }

    /**
     * The reason text of the last report sent through executeReporting.
     */
    var reasonText = ""

    /**
     * Appends to the same list. getItemViewType depends only on position, so element 0 is the
     * header and every later element is a comment row.
     */
    fun addAll(list: List<Battle>) {
        battleList?.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Every value is sent as a string, so a null itemId is sent as "null". reasonComment holds the
     * text typed for this report and is cleared once it is taken.
     */
    fun executeReporting(which: Int, reason: CharSequence, itemId: String?, type: String) {
        reasonText = reason.toString()
        // Parameter order: reporting user id, reported item id, reason index, item type ("battle"
        // or "comment" in this adapter), the extra comment text, then the reason text.
        val params = AsyncTaskParams(
                session.userId.toString(),
                itemId.toString(),
                which.toString(),
                type,
                reasonComment,
                reasonText);
        // Clearing the field here keeps one report's extra text from being sent with the next
        // report.
        reasonComment = ""
        // A new SetReporting is created for each report, because an AsyncTask instance can be
        // executed only once.
        SetReporting().execute(params)
    }

    /**
     * Builds and shows the end-of-battle popup. It classifies the result as a win, draw or loss
     * from the integer side percentages and battle.ownerVote, plays the matching animation, and
     * writes a sentence and score that differ for the battle owner and for other viewers. Any
     * exception while building it is caught and logged, and the dimming is undone.
     */
    fun showPopup(backgroundOverlay: FrameLayout) {
        try {
            val inflatorService: LayoutInflater = mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layoutView: View = inflatorService.inflate(R.layout.battle_end_popup_layout, null)
            // Dims the background before the popup shows. The close, share and brag buttons, and
            // the catch block, set the alpha back to 0.
            backgroundOverlay.foreground.alpha = 180
            val displayMetrics = mContext.resources.displayMetrics;
            // The popup is the screen size minus two dimension resources; for example, a 1080 px
            // wide screen and an 80 px display_width_pixels give 1000 px. The final false makes
            // the popup non-focusable.
            mPopupWindow = PopupWindow(layoutView,
                    (displayMetrics.widthPixels - mContext.resources.getDimension(R.dimen.display_width_pixels)).toInt(),
                    (displayMetrics.heightPixels - mContext.resources.getDimension(R.dimen.display_height_pixels)).toInt(),
                    false);
            if (Build.VERSION.SDK_INT >= 21)
                mPopupWindow?.elevation = 15.0F
            val shareBattle: ImageView = layoutView.findViewById(R.id.battle_share_popup) as ImageView
            val closePopup: Button = layoutView.findViewById(R.id.close_popup) as Button
            val bragBattle: Button = layoutView.findViewById(R.id.brag_battle) as Button
            // The brag button stays hidden unless the win or loss branch shows it, so a draw has
            // no brag button.
            bragBattle.visibility = View.GONE
            val sentenceText: TextView = layoutView.findViewById(R.id.txt_popup_result_sentence) as TextView
            val scoreText: TextView = layoutView.findViewById(R.id.txt_battle_score) as TextView
            var percentage = 0
            // Percentages are parsed with toInt. Text that is not a whole number throws
            // NumberFormatException, which the catch at the end handles.
            val first = if (battle!!.sideOnePerc != null) battle!!.sideOnePerc!!.toInt() else null
            val second = if (battle!!.sideTwoPerc != null) battle!!.sideTwoPerc!!.toInt() else null
            // Win means the owner voted for the side with the higher percentage. Example: 60 and
            // 40 with ownerVote "1" is a win with percentage 60, and 40 and 60 with ownerVote "2"
            // is a win with percentage 60.
            if (first != null && (first > second!! && battle!!.ownerVote == "1" || first < second && battle!!.ownerVote == "2")) {
                bragBattle.visibility = View.VISIBLE
                AnimHelper.winningBattleEndAnimation(mContext as Activity)
                // percentage ends up as the owner's side: second for vote "2", first for vote "1",
                // and 0 for any other vote, which the condition above already excludes.
                percentage = if (battle!!.ownerVote == "2") {
                    second!!
                } else {
                    0
                }
                if (battle!!.ownerVote == "1") {
                    percentage = first
                }
                // Viewers other than the owner get a third-person sentence naming battle.username;
                // the owner gets the first-person labels.
                if (session.userId == null || session.userId != battle!!.userId) {
                    sentenceText.text = mContext.resources.getString(R.string.lbl_battle_win)
                    val scoreString = String.format("%s %s %d%% %s", battle!!.username, mContext.resources.getString(R.string.lbl_battles_score3), percentage, mContext.resources.getString(R.string.lbl_battles_score2))
                    scoreText.text = scoreString
                    // Passes false as the owner flag. Above SDK 19 the clicked view's context is
                    // cast to AppCompatActivity; on older versions the root view's context is cast
                    // to Activity.
                    bragBattle.setOnClickListener { view ->
                        mPopupWindow!!.dismiss()
                        backgroundOverlay.foreground.alpha = 0
                        winner = true
                        if (android.os.Build.VERSION.SDK_INT > 19) {
                            BragBattle.bragBattlePopup(view, view.context as AppCompatActivity, false, winner, battle!!);
                        } else {
                            BragBattle.bragBattlePopup(view, view.rootView.context as Activity, false, winner, battle!!);
                        }
                    }
                } else {
                    sentenceText.text = mContext.resources.getString(R.string.lbl_your_battle_win)
                    val scoreString = String.format("%s %d%% %s", mContext.resources.getString(R.string.lbl_battles_score1), percentage, mContext.resources.getString(R.string.lbl_battles_score2))
                    scoreText.text = scoreString
                    // Works like the non-owner brag handler, but passes true as the owner flag.
                    bragBattle.setOnClickListener { view ->
                        mPopupWindow?.dismiss()
                        backgroundOverlay.foreground.alpha = 0
                        winner = true
                        if (android.os.Build.VERSION.SDK_INT > 19) {
                            BragBattle.bragBattlePopup(view, view.context as AppCompatActivity, true, winner, battle!!);
                        } else {
                            BragBattle.bragBattlePopup(view, view.rootView.context as Activity, true, winner, battle!!);
                        }
                    }
                }
            }
            // Draw means equal percentages with ownerVote "1" or "2". For example, 50 and 50 with
            // ownerVote "2" gives percentage 50 and the draw animation, with no brag button.
            if (first == second && battle!!.ownerVote == "2" || first == second && battle!!.ownerVote == "1") {
                AnimHelper.drawBattleEndAnimation(mContext as Activity)
                percentage = if (battle!!.ownerVote == "2" && second != null) second else 0
                if (battle!!.ownerVote == "1" && first != null) {
                    percentage = first
                }
                if (session.userId == null || session.userId != battle!!.userId) {
                    sentenceText.text = mContext.resources.getString(R.string.lbl_battle_draw)
                    val scoreString = String.format("%s %s %d%% %s", battle!!.username, mContext.resources.getString(R.string.lbl_battles_score3), percentage, mContext.resources.getString(R.string.lbl_battles_score2))
                    scoreText.text = scoreString
                } else {
                    sentenceText.text = mContext.resources.getString(R.string.lbl_your_battle_draw)
                    val scoreString = String.format("%s %d%% %s", mContext.resources.getString(R.string.lbl_battles_score1), percentage, mContext.resources.getString(R.string.lbl_battles_score2))
                    scoreText.text = scoreString
                }
            }
            // Loss means the owner voted for the lower side; for example, 30 and 70 with ownerVote
            // "1" gives percentage 30. The three checks are separate ifs, but for one pair of
            // values and one vote at most one matches. With an ownerVote other than "1" or "2",
            // none matches and the popup shows the layout's default texts.
            if (first != null && (first > second!! && battle!!.ownerVote == "2" || first < second && battle!!.ownerVote == "1")) {
                bragBattle.visibility = View.VISIBLE
                AnimHelper.lostBattleEndAnimation(mContext as Activity)
                percentage = if (battle!!.ownerVote == "2") {
                    second!!
                } else {
                    first
                }
                if (battle!!.ownerVote == "1") {
                    percentage = first
                }
                if (session.userId == null || session.userId != battle!!.userId) {
                    sentenceText.text = mContext.resources.getString(R.string.lbl_battle_lost)
                    // winner is cleared here, before the handler is attached; the handler passes
                    // the field's value at the time of the click.
                    winner = false
                    val scoreString = String.format("%s %s %d%% %s", battle!!.username, mContext.resources.getString(R.string.lbl_battles_score3), percentage, mContext.resources.getString(R.string.lbl_battles_score2))
                    scoreText.text = scoreString
                    bragBattle.setOnClickListener { view ->
                        mPopupWindow?.dismiss()
                        backgroundOverlay.foreground.alpha = 0
                        if (android.os.Build.VERSION.SDK_INT > 19) {
                            BragBattle.bragBattlePopup(view, view.context as AppCompatActivity, false, winner, battle!!);
                        } else {
                            BragBattle.bragBattlePopup(view, view.rootView.context as Activity, false, winner, battle!!);
                        }
                    }
                } else {
                    sentenceText.text = mContext.resources.getString(R.string.lbl_your_battle_lost)
                    val scoreString = String.format("%s %d%% %s", mContext.resources.getString(R.string.lbl_battles_score1), percentage, mContext.resources.getString(R.string.lbl_battles_score2))
                    scoreText.text = scoreString
                    bragBattle.setOnClickListener { view ->
                        mPopupWindow?.dismiss()
                        backgroundOverlay.foreground.alpha = 0
                        // The owner's loss handler clears winner only when it is clicked.
                        winner = false
                        if (android.os.Build.VERSION.SDK_INT > 19) {
                            BragBattle.bragBattlePopup(view, view.context as AppCompatActivity, true, winner, battle!!);
                        } else {
                            BragBattle.bragBattlePopup(view, view.rootView.context as Activity, true, winner, battle!!);
                        }
                    }
                }
            }
            // Closing only dismisses the popup and removes the dimming.
            closePopup.setOnClickListener {
                mPopupWindow?.dismiss()
                backgroundOverlay.foreground.alpha = 0
            }
            // Shares a link built from APP_URL, the battle/view path and battleUid, with the score
            // message prefixed by a space.
            shareBattle.setOnClickListener { view ->
                mPopupWindow!!.dismiss()
                backgroundOverlay.foreground.alpha = 0
                val context = view.context;
                val battleUrl = AppConfig.APP_URL + "battle/view?bid=" + battle!!.battleUid;
                val msg = " " + AppController.getContext()?.resources?.getString(R.string.lbl_share_score_battle_msg);
                Helper.shareBattle(context, battleUrl, msg, battle!!);
            }
            // Shown centred on the screen at offset 0, 0. If an exception is thrown before this
            // point, the popup is never shown.
            mPopupWindow?.showAtLocation(layoutView, Gravity.CENTER, 0, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            backgroundOverlay.foreground.alpha = 0
        }
    }

    /**
     * Holds the header card's views. The common views are looked up for every header, but the
     * statement or image views are looked up only for the type in the adapter's battle at
     * construction and otherwise stay null, which is why binding reaches them through safe calls.
     * Click listeners are attached once here and read the adapter's current state when clicked.
     */
    inner class BattleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * adapter and outer both return the enclosing SingleBattlesAdapter instance.
         */
        val adapter get() = this@SingleBattlesAdapter
        val outer get() = this@SingleBattlesAdapter

        val battleTitle: TextView
        val userFullName: TextView
        var userProfile: SimpleDraweeView
        var battleTopicImage: SimpleDraweeView
        var flag: SimpleDraweeView
        var battlePermission: SimpleDraweeView
        val battleCommentCount: TextView
        val battleCommentCountLabel: TextView
        val battleCreatedOn: TextView
        val battleTimer: TextView
        val battleVoteCount: TextView
        val battleVoteCountLabel: TextView
        val battleResult1: TextView
        val ivShareBattle: ImageView
        val setting: ImageView
        val isFavoriteBattle: ImageView

        // Statement Battle
        var battleFirstStatement: TextView? = null
        var battleSecondStatement: TextView? = null
        var statementVs: TextView? = null
        var battleStatementFirstPercentage: TextView? = null
        var battleStatementFirstPercentageOverlay: ImageView? = null
        var battleStatementSecondPercentage: TextView? = null
        var battleStatementSecondPercentageOverlay: ImageView? = null

        // Image Battle
        var battleFirstImage: SimpleDraweeView? = null
        var battleSecondImage: SimpleDraweeView? = null
        var firstImageMagnet: ImageView? = null
        var secondImageMagnet: ImageView? = null
        var imageVs: TextView? = null
        var battleImageFirstPercentage: TextView? = null
        var battleImageFirstPercentageOverlay: ImageView? = null
        var battleImageSecondPercentage: TextView? = null
        var battleImageSecondPercentageOverlay: ImageView? = null

        init {
            userProfile = view.findViewById<View>(R.id.single_battle_profile) as SimpleDraweeView
            battleTopicImage = view.findViewById<View>(R.id.battle_topic) as SimpleDraweeView
            flag = view.findViewById<View>(R.id.display_country_flag) as SimpleDraweeView
            battlePermission = view.findViewById<View>(R.id.single_battle_permission) as SimpleDraweeView
            battleTitle = view.findViewById<View>(R.id.single_battle_name) as TextView
            userFullName = view.findViewById<View>(R.id.single_battle_location) as TextView
            battleCommentCount = view.findViewById<View>(R.id.single_battle_replies_count) as TextView
            battleCommentCountLabel = view.findViewById<View>(R.id.lbl_battles_list_replies_count) as TextView
            battleCreatedOn = view.findViewById<View>(R.id.single_battle_timestamp) as TextView
            battleTimer = view.findViewById<View>(R.id.single_battle_timer) as TextView
            battleVoteCount = view.findViewById<View>(R.id.battles_vote_count) as TextView
            battleVoteCountLabel = view.findViewById<View>(R.id.lbl_battles_vote_count) as TextView
            battleResult1 = view.findViewById<View>(R.id.single_battle_result) as TextView
            ivShareBattle = view.findViewById<View>(R.id.battles_share) as ImageView
            setting = view.findViewById<View>(R.id.battles_setting) as ImageView
            isFavoriteBattle = view.findViewById<View>(R.id.battles_favorite) as ImageView
            // This button is kept only as a local. Its click opens the result popup once the
            // battle has ended.
            val ivShareWinner = view.findViewById<View>(R.id.battles_result) as ImageView

            // Each typeface call runs only when AppController.getInstance() returns non-null.
            AppController.getInstance()?.setTypeface(battleTitle)
            AppController.getInstance()?.setTypeface(userFullName)
            AppController.getInstance()?.setTypeface(battleCreatedOn)
            AppController.getInstance()?.setTypeface(battleCommentCountLabel)
            AppController.getInstance()?.setTypeface(battleCommentCount)
            AppController.getInstance()?.setTypeface(battleVoteCountLabel)
            AppController.getInstance()?.setTypeface(battleVoteCount)

            // Reads the adapter's battle rather than a constructor argument, so it reflects the
            // value onCreateViewHolder stored just before building this holder.
            if (battle?.type == "statement") {
                battleFirstStatement = view.findViewById(R.id.single_battle_first_statement)
                battleSecondStatement = view.findViewById(R.id.single_battle_second_statement)
                statementVs = view.findViewById(R.id.statement_vs)
                battleStatementFirstPercentage = view.findViewById(R.id.statement_battle_first_percentage)
                battleStatementFirstPercentageOverlay = view.findViewById(R.id.statement_battle_first_percentage_overlay)
                battleStatementSecondPercentage = view.findViewById(R.id.statement_battle_second_percentage)
                battleStatementSecondPercentageOverlay = view.findViewById(R.id.statement_battle_second_percentage_overlay)
                // Hidden here until onBindViewHolder makes them visible.
                battleFirstStatement?.visibility = View.GONE
                battleSecondStatement?.visibility = View.GONE
                statementVs?.visibility = View.GONE
                AppController.getInstance()?.setTypeface(statementVs)
                AppController.getInstance()?.setTypeface(battleFirstStatement)
                AppController.getInstance()?.setTypeface(battleSecondStatement)

                // Perform statement action click
                battleFirstStatement?.setOnClickListener(StatementClickListener(this))
                // Perform statement action click
                battleSecondStatement?.setOnClickListener(VoteClickListener(this))

            } else if (battle?.type == "image") {
                battleFirstImage = view.findViewById(R.id.single_battle_first_image);

                battleSecondImage = view.findViewById(R.id.single_battle_second_image);

                firstImageMagnet = view.findViewById(R.id.first_image_magnet)
                secondImageMagnet = view.findViewById(R.id.second_image_magnet)

                imageVs = view.findViewById(R.id.image_vs)

                battleImageFirstPercentage = view.findViewById(R.id.image_battle_first_percentage)
                battleImageFirstPercentageOverlay = view.findViewById(R.id.image_battle_first_percentage_overlay)

                battleImageSecondPercentage = view.findViewById(R.id.image_battle_second_percentage)
                battleImageSecondPercentageOverlay = view.findViewById(R.id.image_battle_second_percentage_overlay)

                // Images and percentages start hidden. The bind shows the images, and shows the
                // percentages once the user has voted or the battle has ended.
                battleFirstImage?.visibility = View.GONE

                battleSecondImage?.visibility = View.GONE

                imageVs?.visibility = View.GONE

                battleImageFirstPercentage?.visibility = View.GONE

                battleImageFirstPercentageOverlay?.visibility = View.GONE

                battleImageSecondPercentage?.visibility = View.GONE

                battleImageSecondPercentageOverlay?.visibility = View.GONE

                //Perform typeface
                AppController.getInstance()?.setTypeface(imageVs)

                // Perform firstImage action click
                firstImageMagnet!!.setOnClickListener(FirstImageVoteListener(this))

                // Perform secondImage action click
                secondImageMagnet!!.setOnClickListener(SecondImageVoteListener(this))

                // Perform firstImage action click
                battleFirstImage?.setOnClickListener(FirstImageClickListener(this))

                // Perform secondImage action click
                battleSecondImage?.setOnClickListener(SecondImageClickListener(this))
            }

            // Perform topicImage action click
            battleTopicImage.setOnClickListener(BattleTopicClickListener(this))

            // Perform user Name action click
            userFullName.setOnClickListener(BattleOwnerClickListener(this))

            // Perform userProfile action click
            userProfile.setOnClickListener(BattleAvatarClickListener(this))

            // Perform vote action click
            battleVoteCountLabel.setOnClickListener(VoteListClickListener(this))

            // Perform vote action click
            battleVoteCount.setOnClickListener(VoteListClickListener(this))

            // Perform battles setting action click
            setting.setOnClickListener(SettingClick())

            // Perform share action click
            ivShareBattle.setOnClickListener(ShareClick())

            // Perform result popup action click
            ivShareWinner.setOnClickListener(ResultClickListener(this));
        }

        inner class FirstStatementClick : View.OnClickListener {

            override fun onClick(v: View?) {
            }
        }

        inner class SecondStatementClick : View.OnClickListener {

            override fun onClick(v: View) {
            }
        }

        inner class FirstMagnetClick : View.OnClickListener {

            override fun onClick(v: View) {
            }

        }

        inner class SecondMagnetClick : View.OnClickListener {

            override fun onClick(v: View) {
            }

        }

        inner class FirstImageClick : View.OnClickListener {

            override fun onClick(v: View) {
            }
        }

        inner class SecondImageClick : View.OnClickListener {

            override fun onClick(v: View) {
            }
        }

        inner class TopicImageClick : View.OnClickListener {

            override fun onClick(v: View) {
            }
        }

        inner class UserNameClick : View.OnClickListener {

            override fun onClick(v: View) {
            }
        }

        inner class UserProfileClick : View.OnClickListener {

            override fun onClick(v: View) {
            }
        }

        inner class VoteCountClick : View.OnClickListener {

            override fun onClick(v: View) {
            }
        }

        inner class VoteLabelClick : View.OnClickListener {

            override fun onClick(v: View) {
            }
        }

        /**
         * Opens the end-of-battle popup over the adapter's backgroundOverlay.
         */
        inner class ResultClick : View.OnClickListener {

            override fun onClick(v: View) {

                showPopup(backgroundOverlay);
            }
        }

        inner class ShareClick : View.OnClickListener {

            override fun onClick(v: View) {

                // Uses the same link shape as the popup's share button, but with the share-battle
                // message and no leading space.
                val battleUrl = AppConfig.APP_URL + "battle/view?bid=" + battle!!.battleUid;
                val msg = AppController.getContext()!!.resources.getString(R.string.lbl_share_battle_msg);
                Helper.shareBattle(v.context, battleUrl, msg, battle!!);
            }
        }

        /**
         * Shows the battle settings menu: the owner menu when the session user owns the battle,
         * and the user menu otherwise.
         */
        inner class SettingClick : View.OnClickListener {

            override fun onClick(view: View) {

                // owner becomes true when the session user id is non-null and equals the battle's
                // userId.
                if (session.userId != null && session.userId == battle!!.userId)
                    owner = true
                val tag = view.tag
                val `val`: String
                // The tag is the adapter position set in onBindViewHolder, and "0" is used when no
                // tag is set.
                if (tag == null) {
                    `val` = "0"
                } else {
                    `val` = tag.toString()
                }
                val popupMenu = PopupMenu(mContext, view)

                val inflater = popupMenu.menuInflater;
                if (owner) {
                    inflater.inflate(R.menu.home_setting_menu, popupMenu.menu);
                } else {
                    popupMenu.menuInflater.inflate(R.menu.user_home_setting_menu, popupMenu.menu)
                }
                // Each handled item returns true to consume the click; unknown items return false.
                popupMenu.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.battle_embed -> {
                            // The embed dialog needs mContext to be an Activity.
                            Helper.openEmbedDialog(battle!!.battleUid, mContext as Activity)
                            true
                        }
                        R.id.battle_report -> {
                            val reportDialog = AlertDialog.Builder(mContext)
                            reportDialog.setTitle(mContext.resources.getString(R.string.action_alert_report))
                            // Choosing a reason sends the report at once, with the reason's index
                            // and text and the battle id. The Yes/No dialog shown afterwards has
                            // empty button handlers.
                            reportDialog.setItems(R.array.battle_report_reason) { dialog, which ->
                                // The 'which' argument contains the index position
                                // of the selected item
                                if (Build.VERSION.SDK_INT < 23) {
                                    reportDialog.setMessage(
                                            mContext.resources.getStringArray(R.array.battle_report_reason)[which])
                                } else {
                                    reportDialog.setMessage(
                                            mContext.resources.getStringArray(R.array.battle_report_reason).get(which))
                                }
                                val reportReasons = mContext.resources.getStringArray(R.array.battle_report_reason)
                                executeReporting(which, reportReasons[which], battle!!.battleId.toString(), "battle")
                                reportDialog.setPositiveButton(mContext.resources.getString(R.string.lbl_dialog_yes)) { dialog, id -> }.setNegativeButton(mContext.resources.getString(R.string.lbl_dialog_no)) { dialog, id -> }.show()
                            }
                            reportDialog.show()
                            true
                        }
                        R.id.switch_to_dark -> {
                            // The chosen mode is stored through the session and applied
                            // process-wide. applyDayNight then applies it to the hosting activity,
                            // which must be an AppCompatActivity.
                            session.setModeValue("dark_mode")
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                            (mContext as AppCompatActivity).delegate.applyDayNight()
                            true
                        }
                        R.id.switch_to_light -> {
                            session.setModeValue("light_mode")
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                            (mContext as AppCompatActivity).delegate.applyDayNight()
                            true
                        }
                        else -> false
                    }
                }
                popupMenu.show()
            }
        }

    }

    /**
     * Adds the timer tooltip only when PrefManager.checkAppStart, called with this class's simple
     * name, returns that name followed by "_0", e.g. "SingleBattlesAdapter_0". It runs on every
     * header bind and again during the final ticks.
     */
    fun setToolTip(battleholder: BattleViewHolder) {
        val vl = PrefManager.getInstance().checkAppStart(this::class.java.simpleName);
        val str = "${this::class.java.simpleName}_0"
        if (vl == str) {
            Helper.addToolTip(mContext, battleholder.battleTimer, R.string.tooltip_time_finish, Gravity.START, true);
        }
    }

    /**
     * Writes won, lost or draw into the given view using the same rule as showPopup: won when the
     * owner's vote ("1" for first, "2" for second) is on the side with the higher integer
     * percentage, lost when it is on the lower side. Example: 70 and 30 gives won for vote "1" and
     * lost for vote "2", while 50 and 50 gives draw. Any other vote with numeric percentages also
     * gives draw, and a null first percentage leaves the text unchanged.
     */
    fun setBattleResultTextView(battleResult: TextView) {
        // Both sides are parsed with toInt; a null side stays null.
        val first = if (battle!!.sideOnePerc != null) battle!!.sideOnePerc!!.toInt() else null
        val second = if (battle!!.sideTwoPerc != null) battle!!.sideTwoPerc!!.toInt() else null
        if (first != null && (first > second!! && battle!!.ownerVote == "1" || first < second && battle!!.ownerVote == "2") || first != null && first > second!! && battle!!.ownerVote == "1" || first != null && first < second!! && battle!!.ownerVote == "2") {
            battleResult.text = AppController.getContext()?.resources?.getString(R.string.lbl_battle_result_won)
        } else if (first != null && (first > second!! && battle!!.ownerVote == "2" || first < second && battle!!.ownerVote == "1") || first != null && first > second!! && battle!!.ownerVote == "2" || first != null && first < second!! && battle!!.ownerVote == "1") {
            battleResult.text = AppController.getContext()?.resources?.getString(R.string.lbl_battle_result_lost)
        } else if (first != null)
            battleResult.text = AppController.getContext()?.resources?.getString(R.string.lbl_battle_result_draw)
    }

    /**
     * Position 0 is the header and position 1 a comment. Any later position returns -1, which
     * onCreateViewHolder also turns into a comment row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0)
            return TYPE_HEADER
        else if (position == 1)
            return TYPE_ITEM
        return -1
    }

    /**
     * Holds one comment row's views and attaches its click and long-click listeners once.
     * onBindViewHolder tags the views with the row position and puts in a new nested reply adapter
     * on each bind.
     */
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val adapter get() = this@SingleBattlesAdapter
        var username: TextView
        var timestamp: TextView
        var replyText: TextView
        var replyLink: TextView
        var showMoreRepliesLink: TextView
        var user_profile: SimpleDraweeView
        /**
         * Replaced on every bind; null when no battle was loaded.
         */
        var repliesListAdapter: ReplyListAdapter? = null
        var replyList: RecyclerView
        var commentLayout: RelativeLayout
        var richLinkView: RichLinkViewTwitter

        init {
            username = view.findViewById<View>(R.id.reply_username) as TextView
            timestamp = view.findViewById<View>(R.id.reply_timestamp) as TextView
            replyText = view.findViewById<View>(R.id.reply_text) as TextView
            replyLink = view.findViewById<View>(R.id.reply_link) as TextView
            showMoreRepliesLink = view.findViewById<View>(R.id.show_more_replies_link) as TextView
            user_profile = view.findViewById<View>(R.id.reply_user_profile) as SimpleDraweeView
            replyList = view.findViewById<View>(R.id.comment_replies_view) as RecyclerView
            commentLayout = view.findViewById<View>(R.id.comment_layout) as RelativeLayout
            richLinkView = view.findViewById<View>(R.id.richLinkView) as RichLinkViewTwitter

            AppController.getInstance()?.setTypeface(username)
            AppController.getInstance()?.setTypeface(replyText)
            AppController.getInstance()?.setTypeface(timestamp)
            AppController.getInstance()?.setTypeface(replyLink)
            AppController.getInstance()?.setTypeface(showMoreRepliesLink)

            username.setOnClickListener(ReplyAuthorClickListener(this))
            user_profile.setOnClickListener(ReplyAvatarClickListener(this))
            replyLink.setOnClickListener(ReplyClickListener(this))
            showMoreRepliesLink.setOnClickListener(ReplyRepliesClickListener(this))
            // The long-press listener sits on the comment's layout, whose tag is the position set
            // during bind.
            commentLayout.setOnLongClickListener(ReplyLongClickListener(this))

        }

        internal inner class ReplyUsernameClick : View.OnClickListener {

            override fun onClick(view: View) {
            }
        }

        internal inner class ReplyProfileClick : View.OnClickListener {

            override fun onClick(view: View) {
            }
        }

        /**
         * Opens the reply popup for a comment after two checks: the session must be logged in, and
         * the session user id must differ from the adapter's userId field.
         */
        internal inner class ReplyLinkClick : View.OnClickListener {

            override fun onClick(view: View) {

                if (!session.isLoggedIn()) {
                    Helper.showAlert(mContext, mContext.resources.getString(R.string.mgs_login_require))
                    return
                }
                if (session.userId == userId) {
                    Helper.showAlert(mContext, mContext.resources.getString(R.string.lbl_replying_yourself))
                    return
                }
                // commentId takes the tapped view's tag, which the bind sets to the row position.
                commentId = view.tag.toString()
                val inflater: LayoutInflater = mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val layoutView: View = inflater.inflate(R.layout.comment_reply_popup_layout, null)
                // Dims the background the same way as the result popup; the close button undoes
                // it.
                backgroundOverlay.foreground.alpha = 180
                val displayMetrics: DisplayMetrics = mContext.getResources().getDisplayMetrics()
                mPopupWindow = PopupWindow(layoutView,
                        (displayMetrics.widthPixels - mContext.resources.getDimension(R.dimen.display_width_pixels)).toInt(),
                        (displayMetrics.heightPixels - mContext.resources.getDimension(R.dimen.display_height_pixels)).toInt(),
                        false);
                if (Build.VERSION.SDK_INT >= 21)
                    mPopupWindow?.elevation = 15.0F

                val closePopup: Button = layoutView.findViewById<View>(R.id.close_reply_popup) as Button
                val replyComment: EditText = layoutView.findViewById<View>(R.id.add_comment_edit_text) as EditText
                val commentReply: Button = layoutView.findViewById(R.id.comment_reply_button) as Button
                replyComment.setHint(AppController.getContext()!!.resources.getString(R.string.edit_text_reply_comment_hint))
                // Tapping reply with empty text shows an alert, and the popup stays open.
                commentReply.setOnClickListener {

                    if (replyComment.text.toString() == "") {
                        Helper.showAlert(mContext, mContext.resources.getString(R.string.lbl_empty_comment))
                    }
                }
                closePopup.setOnClickListener {
                    mPopupWindow?.dismiss()
                    backgroundOverlay.foreground.alpha = 0
                }
                mPopupWindow?.showAtLocation(layoutView, Gravity.CENTER, 0, 0)
            }
        }

        /**
         * Shows a popup sized like the others. It does not dim the background, but its close
         * button still sets the overlay alpha to 0.
         */
        internal inner class ShowMoreClick : View.OnClickListener {

            override fun onClick(view: View) {
                val inflater: LayoutInflater = mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val layoutView: View = inflater.inflate(R.layout.sliding_multiple_battle_layout, null)
                val displayMetrics: DisplayMetrics = mContext.getResources().getDisplayMetrics()
                // Without a focusable argument, this PopupWindow constructor creates a
                // non-focusable popup.
                mPopupWindow = PopupWindow(layoutView,
                        (displayMetrics.widthPixels - mContext.resources.getDimension(R.dimen.display_width_pixels)).toInt(),
                        (displayMetrics.heightPixels - mContext.resources.getDimension(R.dimen.display_height_pixels)).toInt(),
                );
                if (Build.VERSION.SDK_INT >= 21)
                    mPopupWindow?.elevation = 15.0F
                val closeTopic = layoutView.findViewById<View>(R.id.slide_multiple_battle_close) as ImageView
                closeTopic.setOnClickListener {
                    mPopupWindow?.dismiss()
                    backgroundOverlay.foreground.alpha = 0
                }
                mPopupWindow?.showAtLocation(layoutView, Gravity.CENTER, 0, 0)
            }
        }


        /**
         * A long press on a comment opens a menu to report the comment or share a link to it. The
         * view's tag must be an Int position into battleList, and elements that are not Reply get
         * no menu.
         */
        internal inner class CommentLongClick : View.OnLongClickListener {

            override fun onLongClick(view: View): Boolean {

                val tag = view.tag as Int
                val position = tag.toInt()
                if (battleList!![position] is Reply) {

                    val myReply = battleList[position] as Reply

                    // The reply must have a user, because the !! throws otherwise.
                    val myUserId = myReply.user!!.userId;

                    // Both branches inflate comment_longpress_menu with the same report and share
                    // actions.
                    if (session.userId == myUserId) {
                        val popup = PopupMenu(mContext, view)
                        popup.menuInflater.inflate(R.menu.comment_longpress_menu, popup.menu)

                        //inflating menu from xml resource
                        popup.setOnMenuItemClickListener { item ->
                            when (item.itemId) {
                                R.id.comment_report -> {
                                    val reportDialog = AlertDialog.Builder(mContext)
                                    reportDialog.setTitle(mContext.resources.getString(R.string.action_alert_report))
                                    // Selecting a reason reports the comment by its id with type
                                    // "comment" before the Yes/No dialog appears.
                                    reportDialog.setItems(R.array.comment_report_reason) { dialog, which ->
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        if (Build.VERSION.SDK_INT < 23) {
                                            reportDialog.setMessage(
                                                    mContext.resources.getStringArray(R.array.comment_report_reason)[which])
                                        } else {
                                            reportDialog.setMessage(
                                                    mContext.resources.getStringArray(R.array.comment_report_reason).get(which))
                                        }
                                        val commentReportReasons = mContext.resources.getStringArray(R.array.comment_report_reason)
                                        executeReporting(which, commentReportReasons[which], myReply.id.toString(), "comment")
                                        reportDialog.setPositiveButton(mContext.resources.getString(R.string.lbl_dialog_yes)) { dialog, id -> }.setNegativeButton(mContext.resources.getString(R.string.lbl_dialog_no)) { dialog, id -> }.show()
                                    }
                                    true
                                }
                                R.id.brag_this_comment -> {
                                    // The shared text is the comment link (cid, then bid) followed
                                    // by a space and the brag message, sent as plain text through
                                    // a chooser.
                                    val battleUrl = AppConfig.APP_URL + "comment/view?cid=" + myReply.id + "&bid=" + battle!!.battleUid;
                                    val msg = " " + AppController.getContext()!!.resources.getString(R.string.lbl_brag_comment_msg);
                                    val share = Intent(Intent.ACTION_SEND)
                                    share.type = "text/plain";
                                    share.putExtra(Intent.EXTRA_TEXT, battleUrl + msg)
                                    mContext.startActivity(Intent.createChooser(share, "Share link!"))
                                    false
                                }
                                else -> false
                            }
                        }
                        popup.show() //showing popup menu
                    } else {

                        val popup = PopupMenu(mContext, view)
                        popup.menuInflater.inflate(R.menu.comment_longpress_menu, popup.menu)

                        //inflating menu from xml resource
                        popup.setOnMenuItemClickListener { item ->
                            when (item.itemId) {
                                R.id.comment_report -> {
                                    val reportDialog = AlertDialog.Builder(mContext)
                                    reportDialog.setTitle(mContext.resources.getString(R.string.action_alert_report))
                                    reportDialog.setItems(R.array.comment_report_reason) { dialog, which ->
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        if (Build.VERSION.SDK_INT < 23) {
                                            reportDialog.setMessage(
                                                    mContext.resources.getStringArray(R.array.comment_report_reason)[which])
                                        } else {
                                            reportDialog.setMessage(
                                                    mContext.resources.getStringArray(R.array.comment_report_reason).get(which))
                                        }
                                        val commentReportReasons = mContext.resources.getStringArray(R.array.comment_report_reason)
                                        executeReporting(which, commentReportReasons[which], myReply.id.toString(), "comment")
                                        reportDialog.setPositiveButton(mContext.resources.getString(R.string.lbl_dialog_yes)) { dialog, id -> }.setNegativeButton(mContext.resources.getString(R.string.lbl_dialog_no)) { dialog, id -> }.show()
                                    }
                                    true
                                }
                                R.id.brag_this_comment -> {
                                    val battleUrl = AppConfig.APP_URL + "comment/view?cid=" + myReply.id + "&bid=" + battle!!.battleUid;
                                    val msg = " " + AppController.getContext()!!.resources.getString(R.string.lbl_brag_comment_msg);
                                    val share = Intent(Intent.ACTION_SEND)
                                    share.type = "text/plain";
                                    share.putExtra(Intent.EXTRA_TEXT, battleUrl + msg)
                                    mContext.startActivity(Intent.createChooser(share, "Share link!"))
                                    false
                                }
                                else -> false
                            }
                        }
                        popup.show() //showing popup menu
                    }
                }
                // Returns false for every press, including presses that showed a menu.
                return false
            }
        }

    }

    companion object {
        /**
         * View type ids. getItemViewType can also return -1, which matches neither.
         */
        private val TYPE_HEADER = 0
        private val TYPE_ITEM = 1
    }

}
