/*
 * Shows a mutable list of Battle records in a RecyclerView as two kinds of rows, statement battles
 * and image battles, picked from each battle's type. onBindViewHolder resets each recycled row and
 * fills in names, counts, images and vote highlights. For a battle still running, it also starts a
 * per-row CountDownTimer toward the end date, and countDownWhileAttached stops that timer when the
 * row leaves the window and restarts it when the row returns. Each holder wires its click
 * listeners once, and each listener finds its battle by the holder's adapter position at click
 * time before starting another screen. When a countdown ends, setBattleResultTextView labels the
 * battle won, lost or draw from the percentages and the owner's vote.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.view.SocialLoginActivity
import com.alrafen.sociabatt.view.NewSingleBattleActivity
import com.alrafen.sociabatt.view.VotesListActivity
import com.alrafen.sociabatt.view.UserProfileActivity
import com.alrafen.sociabatt.view.BattlesByTopicActivity
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.CircleProgressBarDrawable
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import com.alrafen.sociabatt.utilities.Share

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.reflect.KMutableProperty0

/**
 * Binding, click handling and the countdown timers all index searchBattleList by adapter position.
 * Any change to the list must be followed by a notify call before those positions match the data
 * again; clear and addAll do this themselves.
 */
class SearchBattleAdapter(
    private val mContext: Context,
    internal val searchBattleList: MutableList<Battle>,
    private val session: SessionManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Scratch value written only by the comment click listeners just before they build their
     * intent. It is shared by every row, so after a click it holds the id of the last battle whose
     * comment icon was tapped.
     */
    private var battleId: Int? = null
    /**
     * Scratch copy of the session's user id, refreshed from session at the start of each share or
     * comment click. A null value, or one not above zero, sends the user to the login screen
     * instead of the requested action.
     */
    private var userId: Int? = null
    /**
     * Time left until the battle being bound ends, in milliseconds. Every bind resets it to zero
     * before use, and it only means something during that bind, where zero stands for an end date
     * already reached.
     */
    private var totalMillis: Long = 0

    /**
     * View-type ids returned by getItemViewType and read back by onCreateViewHolder and
     * onBindViewHolder. The holder casts in onBindViewHolder rely on these three methods agreeing
     * for the same position.
     */
    companion object {
        private const val TYPE_STATEMENT = 1
        private const val TYPE_IMAGE = 2
    }

    /**
     * Inflates the statement layout for TYPE_STATEMENT and the image layout for any other view
     * type. attachToRoot is false because RecyclerView adds the row view to the list itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_STATEMENT) {
            BattleStatementViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.statement_single_battle,
                    parent, false
                )
            )
        } else BattleImageViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.image_single_battle, parent, false)
        )

    }

    /**
     * Fills a new or recycled holder for the battle at position, branching on the same view type
     * that created the holder. Each branch hides the vote area and cancels any countdown left from
     * the previous battle first. It then rebuilds the row from the battle's fields, so nothing
     * shown for another battle survives the bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val battle = searchBattleList[position]
        if (getItemViewType(position) == TYPE_STATEMENT) {
            // The cast holds because getItemViewType gives the same answer here as when
            // onCreateViewHolder built this holder.
            val statementHolder = holder as BattleStatementViewHolder
            // Clickable views are tagged with the bound position. The click listeners themselves
            // read adapterPosition at click time, which still points at the right battle after
            // items move.
            statementHolder.ivUserProfile.tag = position
            statementHolder.setting.tag = position
            statementHolder.ivShareBattle.tag = position
            statementHolder.name.text = Battle.getName(battle)
            statementHolder.name.tag = position
            // permId picks the permission icon. Any value other than "1" or "2" leaves whichever
            // icon the holder showed for its previous battle.
            if (battle.permId == "1") {
                statementHolder.battlePermission.setActualImageResource(R.drawable.perm_public)
            } else if (battle.permId == "2") {
                statementHolder.battlePermission.setActualImageResource(R.drawable.perm_friend)
            }

            if (battle.location == AppController.getContext()?.getResources()?.getString(R.string.lbl_select_country)) {
                statementHolder.location.text = String.format("%s", battle.username)
            } else {
                statementHolder.location.text = String.format("%s", battle.username)
            }
            statementHolder.location.tag = position
            statementHolder.topicImage.tag = position
            statementHolder.flag.tag = position
            statementHolder.lblBattlesVoteCount.tag = position
            statementHolder.battlesVoteCount.tag = position
            statementHolder.repliesCount.tag = position
            statementHolder.ivComment.tag = position
            statementHolder.lblBattlesListRepliesCount.tag = position
            // The statement texts are set here, but the visibility pass below hides them and then
            // shows them again after the percentage check.
            statementHolder.firstStatement.text = battle.first_statement
            statementHolder.secondStatement.text = battle.second_statement
            // The default picture is set first, so a recycled holder never keeps the previous
            // battle's avatar when this battle has an empty image URL.
            var uri = Helper.getDefaultImage("")
            statementHolder.ivUserProfile.setImageURI(uri)
            if (battle.imageUrl != "") {
                uri = Uri.parse(battle.imageUrl);
                statementHolder.ivUserProfile.setImageURI(uri);
                // The circular crop with a white border of width 1 is applied only when a real
                // avatar URL is loaded.
                val roundingParams = RoundingParams.fromCornersRadius(5f)
                roundingParams.setBorder(ContextCompat.getColor(mContext, R.color.white), 1.0f);
                roundingParams.setRoundAsCircle(true);
                statementHolder.ivUserProfile.getHierarchy().setRoundingParams(roundingParams);
            }
            // The settings icon is hidden on every bind of a search result row.
            statementHolder.setting.setVisibility(View.GONE)

            // Every part of the vote area is hidden here and then shown selectively below, so a
            // statement row never inherits visibility from another battle.
            statementHolder.firstStatement.setVisibility(View.GONE)
            statementHolder.secondStatement.setVisibility(View.GONE)
            statementHolder.statementVs.setVisibility(View.GONE)
            statementHolder.statementFirstPercentageOverlay.setVisibility(View.GONE)
            statementHolder.statementFirstPercentage.setVisibility(View.GONE)
            statementHolder.statementSecondPercentageOverlay.setVisibility(View.GONE)
            statementHolder.statementSecondPercentage.setVisibility(View.GONE)
            // createdDate is shown exactly as stored on the battle, with no reformatting here.
            statementHolder.timeStamp.text = battle.createdDate
            // Cancelling the previous bind's countdown keeps an older timer from writing time or
            // result text into this row once it shows a different battle.
            if (statementHolder.battlesCountDownTimer != null) {
                statementHolder.battlesCountDownTimer!!.cancel()
            }
            val dateTimeNow = System.currentTimeMillis()
            totalMillis = 0
            val dateTimeEnd = Helper.getMilliFromDate(
                Helper.convertInLocalTime(battle.endDate)
            )
            // Example: an end time of 10:00:00 with now at 09:58:30 gives totalMillis 90000, a
            // 90-second countdown. An end time equal to or before now leaves totalMillis at zero.
            if (dateTimeEnd > dateTimeNow) {
                totalMillis = dateTimeEnd - dateTimeNow
            }
            // The finished label is the default text. While a countdown runs, its onTick
            // overwrites it once a second with the formatted time remaining.
            statementHolder.timer.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_time_finished)
            // A running battle shows the placeholder result text and gets a countdown with a 1000
            // ms tick; its onFinish later fills in the real result. An ended battle gets its won,
            // lost or draw label right away.
            if (totalMillis != 0L) {
                statementHolder.battleResult1.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_battle_result)
                // The started timer is stored on the holder so that the next bind and the detach
                // listener can cancel it. Its non-null value also stops the attach listener from
                // starting a second countdown.
                statementHolder.battlesCountDownTimer =
                    StatementCountDownTimer(this, statementHolder, totalMillis, 1000).start()

            } else {
                setBattleResultTextView(battle, statementHolder.battleResult1)
            }

            // The favourite icon is set in both directions because the holder may have shown it
            // for a previous battle.
            if (battle.isFavorite) {
                statementHolder.isFavoriteBattle.visibility = View.VISIBLE
            } else {
                statementHolder.isFavoriteBattle.visibility = View.GONE
            }

            // When topicImg is non-null, a circular progress drawable shows while the topic
            // picture loads. A null topicImg leaves whatever topic picture the holder had before.
            if (battle.topicImg != null) {
                uri = Uri.parse(battle.topicImg)
                statementHolder.topicImage.hierarchy.setProgressBarImage(
                    CircleProgressBarDrawable()
                )
                statementHolder.topicImage.setImageURI(uri)
            }
            // location is parsed as a URI and shown in the flag view. A null location leaves the
            // previous flag in place.
            if (battle.location != null) {
                uri = Uri.parse(battle.location)
                statementHolder.flag.setImageURI(uri)
            }
            // Counts above one take the plural label, while zero and one both take the singular.
            // Example: 1 reply reads with lbl_comment and 2 with lbl_comments.
            statementHolder.repliesCount.text =
                String.format("%s", Helper.formatLongNumber(battle.repliesCount.toLong()))
            if (battle.repliesCount > 1) {
                statementHolder.lblBattlesListRepliesCount.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_comments)
            } else {
                statementHolder.lblBattlesListRepliesCount.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_comment)
            }
            // votesCount is formatted with %d, so it has to be an integer type. Its label follows
            // the same rule as replies: plural only above one.
            statementHolder.battlesVoteCount.text = String.format("%d", battle.votesCount)
            if (battle.votesCount > 1) {
                statementHolder.lblBattlesVoteCount.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_votes)
            } else {
                statementHolder.lblBattlesVoteCount.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_vote)
            }
            // The end date is parsed again, this time into a Date using AppConfig.DATE_PATTERN, so
            // it can be compared with the current time. A ParseException is only printed, and
            // endDate stays null.
            val sdf: SimpleDateFormat
            sdf = SimpleDateFormat(AppConfig.DATE_PATTERN)
            var endDate: Date? = null
            try {
                endDate = sdf.parse(Helper.convertInLocalTime(battle.endDate))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Percentages are shown once the user has voted or the battle has ended
            if (!(battle.voteNumber == "0" && endDate!!.compareTo(Date()) >= 0)) {
                // Example: voteNumber "0" with an end date tomorrow keeps the percentages hidden.
                // voteNumber "1", or "0" once the end date has passed, shows them. An end date
                // equal to now still counts as not ended.
                statementHolder.statementFirstPercentageOverlay.visibility = View.VISIBLE
                statementHolder.statementSecondPercentageOverlay.visibility = View.VISIBLE
                statementHolder.statementFirstPercentage.visibility = View.VISIBLE
                statementHolder.statementSecondPercentage.visibility = View.VISIBLE
                statementHolder.firstStatement.setPadding(0, 20, 0, 90)
                statementHolder.secondStatement.setPadding(0, 20, 0, 90)
                // Both percentages are printed as stored, followed by a percent sign; for example
                // "60" becomes "60%".
                statementHolder.statementFirstPercentage.text =
                    String.format("%s%%", battle.sideOnePerc)
                statementHolder.statementSecondPercentage.text =
                    String.format("%s%%", battle.sideTwoPerc)
            }
            // The statements and the vs label are shown for every statement battle, whichever way
            // the percentage test went.
            statementHolder.firstStatement.visibility = View.VISIBLE
            statementHolder.secondStatement.visibility = View.VISIBLE
            statementHolder.statementVs.visibility = View.VISIBLE
            // Backgrounds are cleared first, so at most the side this user voted for carries a
            // highlight after the bind.
            statementHolder.firstStatement.setBackgroundResource(0)
            statementHolder.secondStatement.setBackgroundResource(0)
            // Any default night mode other than MODE_NIGHT_YES, including follow-system, uses the
            // day highlight drawable. voteNumber "1" marks the first statement, "2" the second,
            // and any other value marks neither.
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                if (battle.voteNumber == "1") {
                    statementHolder.firstStatement.setBackgroundResource(R.drawable.vote_highlight)
                } else if (battle.voteNumber == "2") {
                    statementHolder.secondStatement.setBackgroundResource(R.drawable.vote_highlight)
                }
            } else {
                if (battle.voteNumber == "1") {
                    statementHolder.firstStatement.setBackgroundResource(R.drawable.vote_highlight_border_night)
                } else if (battle.voteNumber == "2") {
                    statementHolder.secondStatement.setBackgroundResource(R.drawable.vote_highlight_border_night)
                }
            }
        } else {
            // Image battles go through the same steps as statements, plus the two side images,
            // their loading spinners and a green frame around the image the user voted for.
            val imageHolder = holder as BattleImageViewHolder
            imageHolder.ivUserProfile.tag = position
            imageHolder.setting.tag = position
            imageHolder.ivShareBattle.tag = position
            imageHolder.name.text = Battle.getName(battle)
            imageHolder.name.tag = position
            if (battle.permId == "1") {
                imageHolder.battlePermission.setActualImageResource(R.drawable.perm_public)
            } else if (battle.permId == "2") {
                imageHolder.battlePermission.setActualImageResource(R.drawable.perm_friend)
            }
            if (battle.location == AppController.getContext()?.getResources()?.getString(R.string.lbl_select_country)) {
                imageHolder.location.text = String.format("%s", battle.username)
            } else {
                imageHolder.location.text = String.format("%s", battle.username)
            }
            imageHolder.location.tag = position
            imageHolder.topicImage.tag = position
            imageHolder.flag.tag = position
            imageHolder.lblBattlesVoteCount.tag = position
            imageHolder.battlesVoteCount.tag = position
            imageHolder.repliesCount.tag = position
            imageHolder.ivComment.tag = position
            imageHolder.lblBattlesListRepliesCount.tag = position
            imageHolder.firstImage.tag = position
            imageHolder.secondImage.tag = position
            // As for statements, the default avatar goes in before the battle's own picture so a
            // recycled row never keeps a stale one.
            var uri = Helper.getDefaultImage("")
            imageHolder.ivUserProfile.setImageURI(uri);
            if (battle.imageUrl != "") {
                uri = Uri.parse(battle.imageUrl)
                imageHolder.ivUserProfile.setImageURI(uri)
                val roundingParams = RoundingParams.fromCornersRadius(5f)
                roundingParams.setBorder(ContextCompat.getColor(mContext, R.color.white), 1.0f);
                roundingParams.setRoundAsCircle(true);
                imageHolder.ivUserProfile.hierarchy.setRoundingParams(roundingParams);
            }
            // Every view in the image vote area starts hidden on each bind, for the same recycling
            // reason as in the statement branch.
            imageHolder.setting.visibility = View.GONE
            imageHolder.firstImage.visibility = View.GONE
            imageHolder.secondImage.visibility = View.GONE
            imageHolder.imageVs.visibility = View.GONE
            imageHolder.imageFirstPercentage.visibility = View.GONE
            imageHolder.imageFirstPercentageOverlay.visibility = View.GONE
            imageHolder.imageSecondPercentage.visibility = View.GONE
            imageHolder.imageSecondPercentageOverlay.visibility = View.GONE
            imageHolder.timeStamp.text = battle.createdDate
            // Any countdown from this holder's previous battle is cancelled before a new one may
            // start.
            if (imageHolder.battlesCountDownTimer != null) {
                imageHolder.battlesCountDownTimer!!.cancel()
            }
            val dateTimeNow = System.currentTimeMillis()
            // totalMillis is shared by both branches and by every row, so it is reset before each
            // use. The remaining time uses the same end-date arithmetic as for statements.
            totalMillis = 0
            val dateTimeEnd = Helper.getMilliFromDate(
                Helper.convertInLocalTime(battle.endDate)
            )
            if (dateTimeEnd > dateTimeNow) {
                totalMillis = dateTimeEnd - dateTimeNow
            }
            imageHolder.timer.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_time_finished)
            // Running battles show the placeholder result and count down in one-second ticks.
            // Ended battles are labelled immediately.
            if (totalMillis != 0L) {
                imageHolder.battleResult1.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_battle_result)

                // The holder keeps the new timer so the next bind or a detach can cancel it.
                imageHolder.battlesCountDownTimer =
                    ImageCountDownTimer(this, imageHolder, totalMillis, 1000).start()
            } else {
                setBattleResultTextView(battle, imageHolder.battleResult1)
            }

            if (battle.isFavorite) {
                imageHolder.isFavoriteBattle.visibility = View.VISIBLE
            } else {
                imageHolder.isFavoriteBattle.visibility = View.GONE
            }

            // Same null handling as in the statement branch: a missing topic image or location
            // keeps the holder's earlier picture.
            if (battle.topicImg != null) {
                uri = Uri.parse(battle.topicImg)
                imageHolder.topicImage.hierarchy.setProgressBarImage(CircleProgressBarDrawable())
                imageHolder.topicImage.setImageURI(uri)
            }
            if (battle.location != null) {
                uri = Uri.parse(battle.location)
                imageHolder.flag.setImageURI(uri)
            }
            // Replies and votes use the same plural rule as statement rows, plural only above one.
            imageHolder.repliesCount.text =
                String.format("%s", Helper.formatLongNumber(battle.repliesCount.toLong()))
            if (battle.repliesCount > 1) {
                imageHolder.lblBattlesListRepliesCount.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_comments)
            } else {
                imageHolder.lblBattlesListRepliesCount.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_comment)
            }
            imageHolder.battlesVoteCount.text = String.format("%d", battle.votesCount)
            if (battle.votesCount > 1) {
                imageHolder.lblBattlesVoteCount.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_votes)
            } else {
                imageHolder.lblBattlesVoteCount.text =
                    AppController.getContext()?.getResources()?.getString(R.string.lbl_vote)
            }
            var sdf: SimpleDateFormat
            // The end date is parsed a second time for the Date comparison; a parse error is
            // printed and endDate stays null.
            sdf = SimpleDateFormat(AppConfig.DATE_PATTERN)
            var endDate: Date?=null
           try {
                endDate = sdf.parse(Helper.convertInLocalTime(battle.endDate))
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Percentages are shown once the user has voted or the battle has ended
            if (!(battle.voteNumber == "0" && endDate!!.compareTo(Date()) >= 0)) {
                // Unlike the statement branch, no padding changes here. Image padding is reset and
                // reapplied further down.
                imageHolder.imageFirstPercentage.visibility = View.VISIBLE
                imageHolder.imageFirstPercentageOverlay.visibility = View.VISIBLE
                imageHolder.imageSecondPercentage.visibility = View.VISIBLE
                imageHolder.imageSecondPercentageOverlay.visibility = View.VISIBLE
                imageHolder.imageFirstPercentage.text =
                    String.format("%s%%", battle.sideOnePerc)
                imageHolder.imageSecondPercentage.text =
                    String.format("%s%%", battle.sideTwoPerc)
            }
            // Each side image gets a fresh circular progress drawable, so a spinner shows while
            // Fresco loads the new picture.
            imageHolder.firstImage.visibility = View.VISIBLE
            imageHolder.secondImage.visibility = View.VISIBLE
            imageHolder.imageVs.visibility = View.VISIBLE
            imageHolder.firstImage.hierarchy.setProgressBarImage(CircleProgressBarDrawable())
            imageHolder.secondImage.hierarchy.setProgressBarImage(CircleProgressBarDrawable())
            // A null side image URL leaves the picture that the holder showed for its previous
            // battle.
            if (battle.firstImage != null) {
                imageHolder.firstImage.setImageURI(Uri.parse(battle.firstImage))
            }
            if (battle.secondImage != null) {
                imageHolder.secondImage.setImageURI(Uri.parse(battle.secondImage))
            }
            // Background and padding are reset on every bind. The voted side then gets a
            // main_green background with 10 pixels of padding on each edge, which shows as a green
            // frame around that image.
            imageHolder.firstImage.setBackgroundResource(0)
            imageHolder.secondImage.setBackgroundResource(0)
            imageHolder.firstImage.setPadding(0, 0, 0, 0)
            imageHolder.secondImage.setPadding(0, 0, 0, 0)
            // session.userId is null when no one is logged in, and that case also gets the
            // highlight. Example: session user 7 viewing a battle by user 7 sees no frame; viewing
            // a battle by user 9 with voteNumber "2" frames the second image.
            val sessionUserId = session.userId
            val friendId = battle.userId
            // The voted side is highlighted unless the battle belongs to the current user
            if (sessionUserId == null || sessionUserId != friendId) {
                if (battle.voteNumber == "1") {
                    imageHolder.firstImage.setBackgroundResource(R.color.main_green)
                    imageHolder.firstImage.setPadding(10, 10, 10, 10)
                } else if (battle.voteNumber == "2") {
                    imageHolder.secondImage.setBackgroundResource(R.color.main_green)
                    imageHolder.secondImage.setPadding(10, 10, 10, 10)
                }
            }
        }

        // The row's root view gets the same position tag as its child views.
        holder.itemView.tag = position
    }

    /**
     * The count comes straight from searchBattleList, so changes to the list must go through a
     * notify call.
     */
    override fun getItemCount(): Int {
        return searchBattleList.size
    }

    /**
     * The holder's countdown, kept in [timer], runs only while its row is attached, and restarts
     * from the end date when it is attached again; [newTimer] makes one for the time left.
     */
    private fun countDownWhileAttached(holder: RecyclerView.ViewHolder, timer: KMutableProperty0<CountDownTimer?>, newTimer: (Long) -> CountDownTimer) {
        // The listener is added once per holder, from its init block, and stays in effect across
        // every later bind of that holder.
        holder.itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // A null timer means the row was detached, or was bound to an ended battle after a
            // detach. A timer set by onBindViewHolder is left running, so binding and attaching
            // never start two countdowns for one row.
            override fun onViewAttachedToWindow(v: View) {
                // An attach without a valid position, such as while the data set change is still
                // pending, starts nothing.
                val pos = holder.adapterPosition
                if (timer.get() == null && pos != RecyclerView.NO_POSITION) {
                    // The time left is recomputed from the battle's end date at attach time. If
                    // the end date has already passed the value is not positive, and
                    // CountDownTimer.start calls onFinish at once, which writes the result label.
                    timer.set(newTimer(Helper.getMilliFromDate(
                        Helper.convertInLocalTime(searchBattleList[pos].endDate)
                    ) - System.currentTimeMillis()).start())
                }
            }

            // Cancelling and clearing on detach stops off-screen rows from ticking and lets the
            // next attach restart from the true remaining time.
            override fun onViewDetachedFromWindow(v: View) {
                timer.get()?.cancel()
                timer.set(null)
            }
        })
    }

    /**
     * Empties the shared list and tells RecyclerView to rebind everything, which leaves zero rows.
     */
    fun clear() {
        searchBattleList.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the end of the shared list. A null argument throws at the !! before anything is
     * added. notifyDataSetChanged then rebinds every row, not only the new ones.
     */
    fun addAll(list: List<Battle>?) {
        searchBattleList.addAll(list!!)
        notifyDataSetChanged()
    }

    /**
     * A battle whose type is exactly "statement" gets TYPE_STATEMENT. Any other value, null
     * included, falls through to TYPE_IMAGE and the image layout.
     */
    override fun getItemViewType(position: Int): Int {
        val battle = searchBattleList[position]
        return if (battle.type == "statement") TYPE_STATEMENT else TYPE_IMAGE
    }

    /**
     * Looks up the statement row's views once, applies the app typeface, attaches every click
     * listener and registers the attach/detach countdown handling, so a bind only has to fill in
     * data.
     */
    inner class BattleStatementViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Countdown currently driving this row's timer text. onBindViewHolder and the attach
         * listener set it, and the detach listener clears it to null.
         */
        var battlesCountDownTimer: CountDownTimer? = null
        var name: TextView
        var location: TextView
        var timeStamp: TextView
        var firstStatement: TextView
        var secondStatement: TextView
        var timer: TextView
        var repliesCount: TextView
        var lblBattlesListRepliesCount: TextView
        var lblBattlesVoteCount: TextView
        var battlesVoteCount: TextView
        var statementVs: TextView
        var statementFirstPercentage: TextView
        var statementSecondPercentage: TextView
        var setting: ImageView
        var isFavoriteBattle: ImageView
        var ivShareBattle: ImageView
        var ivComment: ImageView
        var statementFirstPercentageOverlay: ImageView
        var statementSecondPercentageOverlay: ImageView
        var battleResult1: TextView
        var ivUserProfile: SimpleDraweeView
        var topicImage: SimpleDraweeView
        var flag: SimpleDraweeView
        var battlePermission: SimpleDraweeView

        /**
         * Every view id looked up here must exist in statement_single_battle, since the fields are
         * non-null and are used without checks.
         */
        init {
            name = view.findViewById(R.id.single_battle_name)
            location = view.findViewById(R.id.single_battle_location)
            firstStatement = view.findViewById(R.id.single_battle_first_statement)
            secondStatement = view.findViewById(R.id.single_battle_second_statement)
            repliesCount = view.findViewById(R.id.single_battle_replies_count)
            lblBattlesListRepliesCount = view.findViewById(R.id.lbl_battles_list_replies_count)
            statementFirstPercentage = view.findViewById(R.id.statement_battle_first_percentage)
            statementSecondPercentage = view.findViewById(R.id.statement_battle_second_percentage)
            setting = view.findViewById(R.id.battles_setting)
            isFavoriteBattle = view.findViewById(R.id.battles_favorite)
            ivShareBattle = view.findViewById(R.id.battles_share)
            ivComment = view.findViewById(R.id.battles_list_reply)
            statementFirstPercentageOverlay = view.findViewById(R.id.statement_battle_first_percentage_overlay)
            statementSecondPercentageOverlay = view.findViewById(R.id.statement_battle_second_percentage_overlay)
            timeStamp = view.findViewById(R.id.single_battle_timestamp)
            timer = view.findViewById(R.id.single_battle_timer)
            battlesVoteCount = view.findViewById(R.id.battles_vote_count)
            lblBattlesVoteCount = view.findViewById(R.id.lbl_battles_vote_count)
            statementVs = view.findViewById(R.id.statement_vs)
            battleResult1 = view.findViewById(R.id.single_battle_result)
            ivUserProfile = view.findViewById(R.id.single_battle_profile)
            topicImage = view.findViewById(R.id.battle_topic)
            flag = view.findViewById(R.id.display_country_flag)
            battlePermission = view.findViewById(R.id.single_battle_permission)
            // The result icon is hidden once, when the holder is built; nothing in the bind code
            // shows it again.
            val imBattleResult = view.findViewById<ImageView>(R.id.battles_result)
            imBattleResult.visibility = View.GONE
            // Each setTypeface call goes through a nullable instance, so it is skipped and the
            // view keeps its layout font when getInstance returns null.
            AppController.getInstance()?.setTypeface(name)
            AppController.getInstance()?.setTypeface(location)
            AppController.getInstance()?.setTypeface(timer)
            AppController.getInstance()?.setTypeface(timeStamp)
            AppController.getInstance()?.setTypeface(firstStatement)
            AppController.getInstance()?.setTypeface(secondStatement)
            AppController.getInstance()?.setTypeface(lblBattlesVoteCount)
            AppController.getInstance()?.setTypeface(battlesVoteCount)
            AppController.getInstance()?.setTypeface(repliesCount)
            AppController.getInstance()?.setTypeface(lblBattlesListRepliesCount)
            AppController.getInstance()?.setTypeface(statementVs)
            // Each listener keeps the holder, not a battle, and finds the battle by
            // adapterPosition on every click, because the holder will show other battles later.
            location.setOnClickListener(StatementLocationClickListener(this))
            ivUserProfile.setOnClickListener(StatementProfileClickListener(this))
            name.setOnClickListener(StatementNameClickListener(this))
            topicImage.setOnClickListener(StatementTopicClickListener(this))
            lblBattlesVoteCount.setOnClickListener(StatementVoteLabelClickListener(this))
            battlesVoteCount.setOnClickListener(StatementVoteCountClickListener(this))
            ivShareBattle.setOnClickListener(StatementShareClickListener(this))
            ivComment.setOnClickListener(StatementCommentClickListener(this))
            repliesCount.setOnClickListener(StatementRepliesClickListener(this))
            lblBattlesListRepliesCount.setOnClickListener(StatementRepliesLabelClickListener(this))
            // it is the remaining time in milliseconds worked out by the attach listener. The
            // adapter is passed explicitly because the timer classes are nested, not inner, and
            // have no outer instance.
            countDownWhileAttached(this, this::battlesCountDownTimer) { StatementCountDownTimer(this@SearchBattleAdapter, this, it, 1000) }

        }
    }

    /**
     * The location text, avatar and name all open the author's profile with the same id, name and
     * picture extras.
     */
    private inner class StatementLocationClickListener(var viewHolder: BattleStatementViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            // A click while the item is being removed, or before a pending data set change has
            // been laid out, reports NO_POSITION and is ignored.
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val username = battle.username
                val context = AppController.getContext()
                val intent = Intent(context, UserProfileActivity::class.java)
                // The author's id is sent as a string under "uid", so the receiving screen has to
                // read a string extra.
                intent.putExtra("uid", battle.userId.toString())
                intent.putExtra("user_name", username)
                // With CLEAR_TOP, an existing UserProfileActivity in the task is brought forward
                // and the activities above it are finished, instead of a second copy being
                // stacked.
                // NEW_TASK is required because the application context starts the screen.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("PROFILE_PICTURE", battle.imageUrl)
                context!!.startActivity(intent)
            }
        }

    }

    /**
     * Same profile launch as the location listener, for taps on the avatar.
     */
    private inner class StatementProfileClickListener(var viewHolder: BattleStatementViewHolder) : View.OnClickListener {
        override fun onClick(view: View) {
            val pos =viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val username = battle.username
                val context = AppController.getContext()
                val intent = Intent(context, UserProfileActivity::class.java)
                intent.putExtra("uid", battle.userId.toString())
                intent.putExtra("user_name", username)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("PROFILE_PICTURE", battle.imageUrl)
                context!!.startActivity(intent)
            }
        }

    }

    /**
     * Same profile launch again, for taps on the author's name.
     */
    private inner class StatementNameClickListener(var viewHolder: BattleStatementViewHolder) : View.OnClickListener {
        override fun onClick(view: View) {
            val pos =viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val context = AppController.getContext()
                val username = battle.username
                val intent = Intent(context, UserProfileActivity::class.java)
                intent.putExtra("uid", battle.userId.toString())
                intent.putExtra("user_name", username)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("PROFILE_PICTURE", battle.imageUrl)
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * Opens the battle list for this battle's topic. pos is reused to hold battle.topic, which is
     * sent as "topics_position" next to the topic id.
     */
    private inner class StatementTopicClickListener(var viewHolder: BattleStatementViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                pos = battle.topic
                val context = AppController.getContext()
                val intent = Intent(context, BattlesByTopicActivity::class.java)
                intent.putExtra("topic_id", battle.topicId)
                intent.putExtra("intent_key", "topics")
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("topics_position", pos)
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * Opens the vote list for this battle with both sides' counts and the battle type, labelled
     * with the "happening" list value and set to open on its vote view.
     */
    private inner class StatementVoteLabelClickListener(
        private var viewHolder: BattleStatementViewHolder
    ) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                // getmId gives the battle's id, which the extras carry as a string.
                val battleId = battle.getmId()
                val context = AppController.getContext()
                val intent = Intent(context, VotesListActivity::class.java)
                intent.putExtra("battle_id", battleId.toString())
                intent.putExtra("vote_sideone_count", battle.sideOneCount)
                intent.putExtra("vote_sidetwo_count", battle.sideTwoCount)
                intent.putExtra("battle_type", battle.type)
                intent.putExtra("battle_list_value", "happening")
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "vote")
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * A logged-in user shares a text quoting both statements, together with the author's picture
     * URL. Anyone else goes to the login screen with "battle_share" set to "yes".
     */
    private inner class StatementShareClickListener(var viewHolder: BattleStatementViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos =viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                // A user id counts as logged in only when it is non-null and above zero; zero or a
                // negative id takes the login path.
                userId = session.userId
                if (userId != null && userId!! > 0) {
                    // Example: statements "Cats" and "Dogs" give: Here is a battle I Lit “Cats” Vs
                    // “Dogs”. Vote on who wins!
                    val desc = StringBuilder()
                    desc.append("Here is a battle I Lit “")
                    desc.append(battle.first_statement)
                    desc.append("” Vs “")
                    desc.append(battle.second_statement)
                    desc.append("”. Vote on who wins!")
                    val battleDescShow = desc.toString()
                    Share.onShare(battleDescShow, battle.imageUrl)
                } else {
                    val context = AppController.getContext()
                    val intent = Intent(context, SocialLoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("battle_share", "yes")
                    context!!.startActivity(intent)
                }
            }
        }

    }

    /**
     * Comment icon: a logged-in user opens the single-battle screen on its comment view, and
     * anyone else goes to login with "battle_single_comment" set to "yes".
     */
    private inner class StatementCommentClickListener(var viewHolder: BattleStatementViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos =viewHolder.adapterPosition
            if (pos!=RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                // battleId and userId go into the adapter fields rather than locals, so they keep
                // the last clicked row's values after the click.
                battleId = battle.getmId()
                userId = session.userId
                if (userId != null && userId!! > 0) {
                    val context = AppController.getContext()
                    val intent = Intent(context, NewSingleBattleActivity::class.java)
                    intent.putExtra("battle_id", battleId.toString())
                    intent.putExtra("battle_list_value", "happening")
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("view", "comment")
                    context!!.startActivity(intent)
                } else {
                    val context = AppController.getContext()
                    val intent = Intent(context, SocialLoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("battle_single_comment", "yes")
                    context!!.startActivity(intent)
                }
            }
        }
    }

    /**
     * Tapping the replies count opens the single-battle screen on its comment list, with no login
     * check.
     */
    private inner class StatementRepliesClickListener(var viewHolder: BattleStatementViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos =viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val value = battle.getmId()
                val context = AppController.getContext()
                val intent = Intent(context, NewSingleBattleActivity::class.java)
                intent.putExtra("battle_id", value.toString())
                intent.putExtra("battle_list_value", "happening")
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "listcomment")
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * Same launch as the replies count, for taps on its label.
     */
    private inner class StatementRepliesLabelClickListener(var viewHolder: BattleStatementViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos =viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val value = battle.getmId()
                val context = AppController.getContext()
                val intent = Intent(context, NewSingleBattleActivity::class.java)
                intent.putExtra("battle_id", value.toString())
                intent.putExtra("battle_list_value", "happening")
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "listcomment")
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * Same vote-list launch as the vote label listener, for taps on the count itself.
     */
    private inner class StatementVoteCountClickListener(private var viewHolder: BattleStatementViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos =viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val battleId = battle.getmId()
                val context = AppController.getContext()
                val intent = Intent(context, VotesListActivity::class.java)
                intent.putExtra("battle_id", battleId.toString())
                intent.putExtra("vote_sideone_count", battle.sideOneCount)
                intent.putExtra("vote_sidetwo_count", battle.sideTwoCount)
                intent.putExtra("battle_type", battle.type)
                intent.putExtra("battle_list_value", "happening")
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "vote")
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * Sets up image rows the same way as statement rows: views looked up once, typefaces applied,
     * listeners and countdown handling attached. Its two side images also open the vote list when
     * tapped.
     */
    inner class BattleImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var firstStatement: TextView? = null
        private var secondStatement: TextView? = null
        private var statementVs: TextView? = null
        var battlesCountDownTimer: CountDownTimer? = null
        var name: TextView
        var location: TextView
        var timeStamp: TextView
        var timer: TextView
        var repliesCount: TextView
        var lblBattlesListRepliesCount: TextView
        var lblBattlesVoteCount: TextView
        var imageFirstPercentage: TextView
        var imageSecondPercentage: TextView
        var battlesVoteCount: TextView
        var isFavoriteBattle: ImageView
        var ivShareBattle: ImageView
        var setting: ImageView
        var ivComment: ImageView
        var ivUserProfile: SimpleDraweeView
        var topicImage: SimpleDraweeView
        var flag: SimpleDraweeView
        var firstImage: SimpleDraweeView
        var secondImage: SimpleDraweeView
        var battlePermission: SimpleDraweeView
        var imageFirstPercentageOverlay: ImageView
        var imageSecondPercentageOverlay: ImageView
        var imageVs: TextView
        var battleResult1: TextView

        /**
         * Every view id here must exist in image_single_battle, since the non-null fields are used
         * without checks.
         */
        init {
            name = view.findViewById(R.id.single_battle_name)
            location = view.findViewById(R.id.single_battle_location)
            repliesCount = view.findViewById(R.id.single_battle_replies_count)
            lblBattlesListRepliesCount = view.findViewById(R.id.lbl_battles_list_replies_count)
            imageFirstPercentage = view.findViewById(R.id.image_battle_first_percentage)
            imageSecondPercentage = view.findViewById(R.id.image_battle_second_percentage)
            isFavoriteBattle = view.findViewById(R.id.battles_favorite)
            ivShareBattle = view.findViewById(R.id.battles_share)
            setting = view.findViewById(R.id.battles_setting)
            ivComment = view.findViewById(R.id.battles_list_reply)
            imageFirstPercentageOverlay = view.findViewById(R.id.image_battle_first_percentage_overlay)
            imageSecondPercentageOverlay = view.findViewById(R.id.image_battle_second_percentage_overlay)
            timeStamp = view.findViewById(R.id.single_battle_timestamp)
            timer = view.findViewById(R.id.single_battle_timer)
            battlesVoteCount = view.findViewById(R.id.battles_vote_count)
            lblBattlesVoteCount = view.findViewById(R.id.lbl_battles_vote_count)
            imageVs = view.findViewById(R.id.image_vs)
            battleResult1 = view.findViewById(R.id.single_battle_result)
            ivUserProfile = view.findViewById(R.id.single_battle_profile)
            topicImage = view.findViewById(R.id.battle_topic)
            flag = view.findViewById(R.id.display_country_flag)
            firstImage = view.findViewById(R.id.single_battle_first_image)
            secondImage = view.findViewById(R.id.single_battle_second_image)
            battlePermission = view.findViewById(R.id.single_battle_permission)
            // The first image's color filter is cleared once, when the holder is built; binds do
            // not touch it.
            firstImage.clearColorFilter()
            val imBattleResult = view.findViewById<ImageView>(R.id.battles_result)
            imBattleResult.visibility = View.GONE
            AppController.getInstance()?.setTypeface(name)
            AppController.getInstance()?.setTypeface(location)
            AppController.getInstance()?.setTypeface(timer)
            AppController.getInstance()?.setTypeface(timeStamp)
            AppController.getInstance()?.setTypeface(firstStatement)
            AppController.getInstance()?.setTypeface(secondStatement)
            AppController.getInstance()?.setTypeface(lblBattlesVoteCount)
            AppController.getInstance()?.setTypeface(battlesVoteCount)
            AppController.getInstance()?.setTypeface(repliesCount)
            AppController.getInstance()?.setTypeface(lblBattlesListRepliesCount)
            AppController.getInstance()?.setTypeface(statementVs)
            AppController.getInstance()?.setTypeface(imageVs)
            firstImage.setOnClickListener(ImageFirstClickListener(this))
            secondImage.setOnClickListener(ImageSecondClickListener(this))
            location.setOnClickListener(ImageLocationClickListener(this))
            ivUserProfile.setOnClickListener(ImageProfileClickListener(this))
            name.setOnClickListener(ImageNameClickListener(this))
            topicImage.setOnClickListener(ImageTopicClickListener(this))
            lblBattlesVoteCount.setOnClickListener(ImageVoteLabelClickListener(this))
            battlesVoteCount.setOnClickListener(ImageVoteCountClickListener(this))
            ivShareBattle.setOnClickListener(ImageShareClickListener(this))
            ivComment.setOnClickListener(ImageCommentClickListener(this))
            repliesCount.setOnClickListener(ImageRepliesClickListener(this))
            lblBattlesListRepliesCount.setOnClickListener(ImageRepliesLabelClickListener(this))
            // Same attach/detach countdown wiring as statement rows, creating ImageCountDownTimer
            // objects.
            countDownWhileAttached(this, this::battlesCountDownTimer) { ImageCountDownTimer(this@SearchBattleAdapter, this, it, 1000) }
        }
    }

    /**
     * Tapping either side image opens the vote list rather than casting a vote.
     * "battle_list_value" is "challenge" when the position read just before building the intent is
     * valid.
     */
    private inner class ImageFirstClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val battleId = battle.getmId()
                pos = viewHolder.getAdapterPosition()
                var state = "mystry"
                if (pos != RecyclerView.NO_POSITION) {
                    state = "challenge"
                }
                val context = AppController.getContext()
                val intent = Intent(context, VotesListActivity::class.java)
                intent.putExtra("battle_id", battleId.toString())
                intent.putExtra("vote_sideone_count", battle.sideOneCount)
                intent.putExtra("vote_sidetwo_count", battle.sideTwoCount)
                intent.putExtra("battle_type", battle.type)
                intent.putExtra("battle_list_value", state)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "vote")
                // The application context starts the screen, together with the NEW_TASK flag set
                // above.
                context!!.startActivity(intent)
            }
        }

    }

    /**
     * Same vote-list launch as the first image, for taps on the second image.
     */
    private inner class ImageSecondClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val battleId = battle.getmId()
                pos = viewHolder.getAdapterPosition()
                var state = "mystry"
                if (pos != RecyclerView.NO_POSITION) {
                    state = "challenge"
                }
                val context = AppController.getContext()
                val intent = Intent(context, VotesListActivity::class.java)
                intent.putExtra("battle_id", battleId.toString())
                intent.putExtra("vote_sideone_count", battle.sideOneCount)
                intent.putExtra("vote_sidetwo_count", battle.sideTwoCount)
                intent.putExtra("battle_type", battle.type)
                intent.putExtra("battle_list_value", state)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "vote")
                context!!.startActivity(intent)
            }

        }

    }

    /**
     * Opens the author's profile from the location text of an image row, with the same extras as
     * the statement version.
     */
    private inner class ImageLocationClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos =viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val username = battle.username
                val context = AppController.getContext()
                val intent = Intent(context, UserProfileActivity::class.java)
                intent.putExtra("uid", battle.userId.toString())
                intent.putExtra("user_name", username)
                intent.putExtra("PROFILE_PICTURE", battle.imageUrl)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK;
                context!!.startActivity(intent)
            }
        }

    }

    /**
     * Same profile launch, for taps on the avatar of an image row.
     */
    private inner class ImageProfileClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val username = battle.username
                val context = AppController.getContext()
                val intent = Intent(context, UserProfileActivity::class.java)
                intent.putExtra("uid", battle.userId.toString())
                intent.putExtra("user_name", username)
                intent.putExtra("PROFILE_PICTURE", battle.imageUrl)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK;
                context!!.startActivity(intent)
            }
        }

    }

    /**
     * Same profile launch, for taps on the author's name in an image row.
     */
    private inner class ImageNameClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val username = battle.username
                val context = AppController.getContext()
                val intent = Intent(context, UserProfileActivity::class.java)
                intent.putExtra("uid", battle.userId.toString())
                intent.putExtra("user_name", username)
                intent.putExtra("PROFILE_PICTURE", battle.imageUrl)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK;
                context!!.startActivity(intent)
            }

        }

    }

    /**
     * Topic list launch for image rows. As in the statement version, battle.topic travels as
     * "topics_position".
     */
    private inner class ImageTopicClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                pos = battle.topic
                val context = AppController.getContext()
                val intent = Intent(context, BattlesByTopicActivity::class.java)
                intent.putExtra("topic_id", battle.topicId)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("intent_key", "topics")
                intent.putExtra("topics_position", pos)
                context!!.startActivity(intent)
            }

        }

    }

    /**
     * Vote-list launch for image rows. It differs from the statement version only in the list
     * value, "challenge" for a valid position instead of "happening".
     */
    private inner class ImageVoteLabelClickListener(private var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val battleId = battle.getmId()
                pos = viewHolder.getAdapterPosition()
                var value = "mystry"
                if (pos != RecyclerView.NO_POSITION) {
                    value = "challenge"
                }
                val context = AppController.getContext()
                val intent = Intent(context, VotesListActivity::class.java)
                intent.putExtra("battle_id", battleId.toString())
                intent.putExtra("vote_sideone_count", battle.sideOneCount)
                intent.putExtra("vote_sidetwo_count", battle.sideTwoCount)
                intent.putExtra("battle_type", battle.type)
                intent.putExtra("battle_list_value", value)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "vote")
                context!!.startActivity(intent)
            }
        }

    }

    /**
     * Image battles share the same text built from first_statement and second_statement, together
     * with the author's picture URL, and apply the same login rule as statement rows.
     */
    private inner class ImageShareClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                userId=session.userId
                if (userId != null && userId!! > 0) {
                    val desc = StringBuilder()
                    desc.append("Here is a battle I Lit “")
                    desc.append(battle.first_statement)
                    desc.append("” Vs “")
                    desc.append(battle.second_statement)
                    desc.append("”. Vote on who wins!")
                    val battleDescShow = desc.toString()
                    Share.onShare(battleDescShow, battle.imageUrl)
                } else {
                    val context = AppController.getContext()
                    val intent = Intent(context, SocialLoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("battle_share", "yes")
                    context!!.startActivity(intent)
                }
            }
        }

    }

    /**
     * Same login check and comment launch as statement rows, with the list value chosen from the
     * position rather than fixed to "happening".
     */
    private inner class ImageCommentClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos =viewHolder.adapterPosition
            if(pos!= RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                battleId = battle.getmId()
                userId = session.userId
                pos = viewHolder.getAdapterPosition()
                var value = "mystry"
                if (pos != RecyclerView.NO_POSITION) {
                    value = "challenge"
                }
                if (userId != null && userId!! > 0) {
                    val context = AppController.getContext()
                    val intent = Intent(context, NewSingleBattleActivity::class.java)
                    intent.putExtra("battle_id", battleId.toString())
                    intent.putExtra("battle_list_value", value)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("view", "comment")
                    context!!.startActivity(intent)
                } else {
                    val context = AppController.getContext()
                    val intent = Intent(context, SocialLoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("battle_single_comment", "yes")
                    context!!.startActivity(intent)
                }
            }
        }

    }

    /**
     * Opens the single-battle screen on its comment list for an image battle, with no login check.
     */
    private inner class ImageRepliesClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val value = battle.getmId()
                pos = viewHolder.getAdapterPosition()
                var battleOption = "mystry"
                if (pos != RecyclerView.NO_POSITION) {
                    battleOption = "challenge"
                }
                val context = AppController.getContext()
                val intent = Intent(context, NewSingleBattleActivity::class.java)
                intent.putExtra("battle_id", value.toString())
                intent.putExtra("battle_list_value", battleOption)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "listcomment")
                context!!.startActivity(intent)
            }
        }
    }

    /**
     * Same launch as the image replies count, for taps on its label.
     */
    private inner class ImageRepliesLabelClickListener(var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val value = battle.getmId()
                pos = viewHolder.getAdapterPosition()
                var battleOption = "mystry"
                if (pos != RecyclerView.NO_POSITION) {
                    battleOption = "challenge"
                }
                val context = AppController.getContext()
                val intent = Intent(context, NewSingleBattleActivity::class.java)
                intent.putExtra("battle_id", value.toString())
                intent.putExtra("battle_list_value", battleOption)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "listcomment")
                context!!.startActivity(intent)
            }
        }

    }

    /**
     * Same vote-list launch as the image vote label, for taps on the count.
     */
    private inner class ImageVoteCountClickListener(private var viewHolder: BattleImageViewHolder) :
        View.OnClickListener {
        override fun onClick(view: View) {
            var pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                val battle = searchBattleList[pos]
                val battleId = battle.getmId()
                pos = viewHolder.getAdapterPosition()
                var value = "mystry"
                if (pos != RecyclerView.NO_POSITION) {
                    value = "challenge"
                }
                val context = AppController.getContext()
                val intent = Intent(context, VotesListActivity::class.java)
                intent.putExtra("battle_id", battleId.toString())
                intent.putExtra("vote_sideone_count", battle.sideOneCount)
                intent.putExtra("vote_sidetwo_count", battle.sideTwoCount)
                intent.putExtra("battle_type", battle.type)
                intent.putExtra("battle_list_value", value)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("view", "vote")
                context!!.startActivity(intent)
            }
        }

    }

    /**
     * Nested, not inner, so it carries the adapter and holder itself. Each tick falls on the
     * interval given at creation, 1000 ms everywhere in this adapter, and writes the formatted
     * remaining time into the holder's timer text.
     */
    private class ImageCountDownTimer(
        var adapter: SearchBattleAdapter,
        var viewHolder: BattleImageViewHolder,
        startTime: Long, interval: Long
    ) : CountDownTimer(startTime, interval) {
        override fun onTick(millisUntilFinished: Long) {
            val timeRemaining = Helper.getTimeRemaining(millisUntilFinished)
            viewHolder.timer.text = timeRemaining
        }

        /**
         * The finished label and the placeholder result are written first. The real won, lost or
         * draw label replaces the placeholder only while the holder still has a valid position, so
         * a removed row keeps the placeholder.
         */
        override fun onFinish() {

            viewHolder.timer.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_time_finished)
            viewHolder.battleResult1.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_battle_result)
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                adapter.setBattleResultTextView(
                    adapter.searchBattleList[pos],
                    viewHolder.battleResult1
                )
            }
        }
    }

    /**
     * Statement-row twin of ImageCountDownTimer, with the same tick and finish behaviour against a
     * statement holder.
     */
    private class StatementCountDownTimer(
        var adapter: SearchBattleAdapter,
        var viewHolder: BattleStatementViewHolder,
        startTime: Long, interval: Long
    ) : CountDownTimer(startTime, interval) {
        override fun onTick(millisUntilFinished: Long) {
            val timeRemaining = Helper.getTimeRemaining(millisUntilFinished)
            viewHolder.timer.text = timeRemaining
        }

        override fun onFinish() {
            viewHolder.timer.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_time_finished)
            viewHolder.battleResult1.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_battle_result)
            // Reading the position at finish time, not at start, picks the battle this holder
            // shows now.
            val pos = viewHolder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                adapter.setBattleResultTextView(
                    adapter.searchBattleList[pos],
                    viewHolder.battleResult1
                )
            }
        }
    }

    /**
     * Labels the battle from its owner's side. The owner wins when the side they voted for has the
     * higher percentage and loses when it has the lower one. Example: 60 against 40 with ownerVote
     * "1" gives won, the same with ownerVote "2" gives lost, and 50 against 50 gives draw.
     */
    private fun setBattleResultTextView(battle: Battle, battleResult: TextView) {
        // Both percentages are converted with toInt. A null percentage makes the !! below throw,
        // so callers rely on both being present once a battle has ended.
        val perS1 = battle.sideOnePerc?.toInt()
        val perS2 = battle.sideTwoPerc?.toInt()
        val intPerS1 = perS1!!
        val intPerS2 = perS2!!
        // && binds tighter than ||, so each side of the || is one complete lead-and-vote case.
        // Equal percentages, or an ownerVote other than "1" or "2", match neither condition and
        // fall through to draw.
        if (intPerS1 > intPerS2 && battle.ownerVote == "1" || intPerS1 < intPerS2 && battle.ownerVote == "2") {
            battleResult.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_battle_result_won)

        } else if (intPerS1 > intPerS2 && battle.ownerVote == "2" || intPerS1 < intPerS2 && battle.ownerVote == "1") {
            battleResult.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_battle_result_lost)
        } else {
            battleResult.text =
                AppController.getContext()?.getResources()?.getString(R.string.lbl_battle_result_draw)

        }
    }
}
