/*
 * Binds a mutable list of Battle rows into a RecyclerView, using a statement layout or an image
 * layout depending on each battle's type string. onBindViewHolder fills every widget from the
 * Battle and tags the clickable views with the row position. It works out the time left until the
 * end date, then either starts a CountDownTimer for that holder or shows a won, lost or draw label
 * when no time is left. Each holder also registers an attach listener through
 * countDownWhileAttached, which cancels its timer on detach and rebuilds it from the end date on
 * re-attach. executeReporting reads battleId and reasonComment from the adapter's public fields
 * when it sends a report.
 */
package com.alrafen.sociabatt.adapter

import android.content.Context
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
import com.alrafen.sociabatt.app.AppConfig
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.asynctask.AsyncTaskParams
import com.alrafen.sociabatt.asynctask.SetReporting
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.CircleProgressBarDrawable
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.SessionManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.reflect.KMutableProperty0

/**
 * mContext is used only for resolving colours here, session supplies the logged-in user id for the
 * owner check and for reports, and battleList is the backing list that clear and addAll change in
 * place and every position lookup reads.
 */
class BattlesListAdapter(val mContext: Context, val session: SessionManager, val battleList: MutableList<Battle>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var owner: Boolean = false
    var modeType: String? = null
    var status: Int? = null
    var reopenBattle: Boolean = false
    var doDelete: Boolean = false
    var bragBattle: Boolean = false
    var winningBattle: Boolean = false
    var duplicateBattle: Boolean = false
    var userId: Int? = null
    var invitebattle: Boolean = false
    /**
     * reasonText is overwritten by each executeReporting call, and reasonComment is sent with the
     * next report and then reset to an empty string by that call.
     */
    var reasonText: String = ""
    var reasonComment: String = ""
    /**
     * battleId is the battle a report refers to, and it must be set before executeReporting runs;
     * a null value goes into the parameters as the text "null" through toString.
     */
    var battleId: Int? = null
    var battleTitle: String = ""

    var voteNumber: Int = 0
    var draw: Boolean = false
    var isVoted: Int = 0
    var battleUserId: Int = 0
    var battleId1: Int = 0

    /**
     * One value shared by every row, recomputed at the start of each bind, so it only holds the
     * last bound row's remaining milliseconds.
     */
    var totalMillis: Long = 0

    /**
     * viewType comes from getItemViewType, so only TYPE_STATEMENT gets the statement layout and
     * everything else gets the image layout; inflating with attachToRoot false leaves attaching to
     * the RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_STATEMENT) {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.statement_single_battle, parent, false)
            return BattleStatementViewHolder(v)
        } else {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.image_single_battle, parent, false)
            return BattleImageViewHolder(v)

        }


    }

    /**
     * Holders are recycled, so each bind first resets visibility, padding, background,
     * clickability and the timer, and then applies this battle's values; anything not reset here
     * would keep the previous row's state.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val battles = battleList.get(position)


        if (getItemViewType(position) == TYPE_STATEMENT) {
            with(holder as BattleStatementViewHolder) {
                // Tags are rewritten on every bind because a recycled holder moves to new
                // positions, and the listeners attached once in init only see the holder.
                ivUserProfile.setTag(position)
                setting.setTag(position)
                ivShareBattle.setTag(position)

                name.text = Battle.getName(battles)
                name.setTag(position)

                // Only permId "1" and "2" choose an icon; other values leave the permission view
                // as it was.
                if (battles.permId == "1") {
                    battlePermission.setActualImageResource(R.drawable.perm_public)
                }
                else if (battles.permId == "2") {
                    battlePermission.setActualImageResource(R.drawable.perm_friend)
                }
                if(battles.location == AppController.getContext()?.getResources()?.getString(R.string.lbl_select_country)) {
                    location.text = String.format("%s", battles.username)
                } else {
                    location.text = String.format("%s", battles.username)
                }
                location.setTag(position)


                topicImage.setTag(position)
                flag.setTag(position)
                lblBattlesVoteCount.setTag(position)
                battlesVoteCount.setTag(position)
                repliesCount.setTag(position)
                ivComment.setTag(position)
                lblBattlesListRepliesCount.setTag(position)

                firstStatement.setTag(position)
                secondStatement.setTag(position)

                firstStatement.setText(battles.first_statement)
                secondStatement.setText(battles.second_statement)

                // The default picture is set before the URL check, so an empty imageUrl does not
                // leave the previous row's profile picture in a recycled holder.
                val defaultUri: Uri = Helper.getDefaultImage("")

                ivUserProfile.setImageURI(defaultUri)
                if(battles.imageUrl != "") {

                    val uri: Uri = Uri.parse(battles.imageUrl)
                    ivUserProfile.setImageURI(uri)
                    // A circle with a 1.0 white border replaces the corner radius once
                    // setRoundAsCircle is applied.
                    val roundParam: RoundingParams = RoundingParams.fromCornersRadius(5f)
                    roundParam.setBorder(ContextCompat.getColor(mContext, R.color.white), 1.0f)
                    roundParam.setRoundAsCircle(true)
                    ivUserProfile.getHierarchy().setRoundingParams(roundParam)
                }

                // All statement and percentage views start hidden, and the code below shows them
                // again, with the percentages shown only when the vote and end-date test allows
                // it.
                firstStatement.visibility = View.GONE
                secondStatement.visibility = View.GONE
                statementVs.visibility = View.GONE

                statementFirstPercentageOverlay.visibility = View.GONE
                statementFirstPercentage.visibility = View.GONE
                statementSecondPercentageOverlay.visibility = View.GONE
                statementSecondPercentage.visibility = View.GONE

                timeStamp.text = battles.createdDate
                // Padding of 50 above and below is the default; it becomes 20 above and 90 below
                // when the percentage overlays are shown.
                firstStatement.setPadding(0, 50, 0, 50)
                secondStatement.setPadding(0, 50, 0, 50)

                // The timer left by this holder's previous row is cancelled before a new one
                // starts, so two timers never update the same row.
                battlesCountDownTimer?.cancel()

                // totalMillis is clamped at zero: an end date of 10:00:30 with the clock at
                // 10:00:00 gives 30000, and a past end date leaves 0.
                totalMillis = 0
                val currentDate: Long = System.currentTimeMillis()
                val endDate: Long = Helper.getMilliFromDate(Helper.convertInLocalTime(battles.endDate))

                if (endDate > currentDate) {
                    totalMillis = endDate - currentDate
                }
                // The finished label is set first, so a battle that has already ended shows it
                // without any timer.
                timer.setText(AppController.getContext()?.getResources()?.getString(R.string.lbl_time_finished))
                txtRemainTime.setVisibility(View.VISIBLE)
                // With time left, the generic result label is shown and a timer ticking every 1000
                // ms starts; at zero, the won, lost or draw text is computed and the
                // remaining-time label is hidden.
                if (totalMillis != 0L) {
                    battleResult1.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_battle_result))
                    // Storing the started timer in the holder lets the next bind or a detach
                    // cancel it, and because it is non-null, the attach listener does not start a
                    // second one.
                    battlesCountDownTimer = BattleStatementTimer(this@BattlesListAdapter, this, totalMillis, 1000).start()
                } else {
                    setBattleResultTextView(battles, battleResult1)
                    txtRemainTime.setVisibility(View.GONE)
                }


                if (battles.isFavorite) {
                    favoriteBattle.setVisibility(View.VISIBLE)
                } else {
                    favoriteBattle.setVisibility(View.GONE)
                }
                if (battles.topicImg != null) {
                    val uri: Uri = Uri.parse(battles.topicImg)
                    topicImage.getHierarchy().setProgressBarImage(CircleProgressBarDrawable())
                    topicImage.setImageURI(uri)
                }
                // location holds the flag image URI; a null value leaves the flag view unchanged.
                if (battles.location != null) {
                    val uri: Uri = Uri.parse(battles.location)
                    flag.setImageURI(uri)
                }

                // Counts above 1 use the plural label, so 0 and 1 both use the singular label.
                repliesCount.setText(String.format("%s", Helper.formatLongNumber(battles.repliesCount.toLong())))
                if (battles.repliesCount > 1) {
                    lblBattlesListRepliesCount.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_comments))
                } else {
                    lblBattlesListRepliesCount.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_comment))
                }

                battlesVoteCount.setText(String.format("%d", battles.votesCount))
                if (battles.votesCount > 1) {
                    lblBattlesVoteCount.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_votes))
                } else {
                    lblBattlesVoteCount.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_vote))
                }

                // The end date is parsed again into a Date for the comparison below; a
                // ParseException is printed and leaves date null.
                val formatter = SimpleDateFormat(AppConfig.DATE_PATTERN)
                var date: Date? = null
                try {
                    date = formatter.parse(Helper.convertInLocalTime(battles.endDate))
                } catch (ex: ParseException) {
                    ex.printStackTrace()
                }

                // Percentages stay hidden while the battle is running and the user has not voted
                if (battles.voteNumber == "0" && date!!.compareTo(Date()) >= 0) {
                } else {
                    // Percentages are shown as their stored text followed by a percent sign, so a
                    // sideOnePerc of "60" shows as "60%", and the bottom padding grows to leave
                    // room for the overlay.
                    statementFirstPercentageOverlay.visibility = View.VISIBLE
                    statementSecondPercentageOverlay.visibility = View.VISIBLE
                    statementFirstPercentage.visibility = View.VISIBLE
                    statementSecondPercentage.visibility = View.VISIBLE
                    firstStatement.setPadding(0, 20, 0, 90)
                    secondStatement.setPadding(0, 20, 0, 90)
                    statementFirstPercentage.text = String.format("%s%%", battles.sideOnePerc)
                    statementSecondPercentage.text = String.format("%s%%", battles.sideTwoPerc)
                }
                // Clickability and the background are reset here because the branches below change
                // them only for some rows.
                firstStatement.isClickable = true
                secondStatement.isClickable = true
                firstStatement.setVisibility(View.VISIBLE)
                secondStatement.setVisibility(View.VISIBLE)
                statementVs.setVisibility(View.VISIBLE)
                firstStatement.setBackgroundResource(0)
                secondStatement.setBackgroundResource(0)

                // The battle's own author cannot vote, so both statements become unclickable and
                // get no highlight; for other users, a voteNumber of "1" or "2" outlines the
                // chosen side.
                val loggedIn_userId:Int? = session.getUserId()
                val battles_userId = battles.userId
                if(loggedIn_userId != null && loggedIn_userId == battles_userId) {
                    firstStatement.isClickable = false
                    secondStatement.isClickable = false
                } else if(AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                    if (battles.voteNumber == "1") {
                        firstStatement.setBackgroundResource(R.drawable.vote_highlight_border)
                    } else if (battles.voteNumber == "2") {
                        secondStatement.setBackgroundResource(R.drawable.vote_highlight_border)
                    }
                }
                else {
                    if (battles.voteNumber == "1") {
                        firstStatement.setBackgroundResource(R.drawable.vote_highlight_border_night)
                    } else if (battles.voteNumber == "2") {
                        secondStatement.setBackgroundResource(R.drawable.vote_highlight_border_night)
                    }
                }
            }
        } else {

            // The image branch follows the same reset-then-fill order as the statement branch,
            // with image views in place of statement text views.
            with(holder as BattleImageViewHolder) {
                ivUserProfile.setTag(position)
                setting.setTag(position)
                ivShareBattle.setTag(position)

                name.text = Battle.getName(battles)
                name.setTag(position)
                // The magnet icons are tagged too, because their listeners are created once in
                // init and rely on the bound position.
                firstImageMagnet.setTag(position)
                secondImageMagnet.setTag(position)

                if (battles.permId == "1") {
                    battlePermission.setActualImageResource(R.drawable.perm_public)
                }
                else if (battles.permId == "2") {
                    battlePermission.setActualImageResource(R.drawable.perm_friend)
                }

                if(battles.location == AppController.getContext()?.getResources()?.getString(R.string.lbl_select_country)) {
                    location.text = String.format("%s", battles.username)
                } else {
                    location.text = String.format("%s", battles.username)
                }
                location.setTag(position)
                topicImage.setTag(position)
                flag.setTag(position)
                lblBattlesVoteCount.setTag(position)
                battlesVoteCount.setTag(position)
                repliesCount.setTag(position)
                ivComment.setTag(position)
                lblBattlesListRepliesCount.setTag(position)

                firstImage.setTag(position)
                secondImage.setTag(position)

                val defaultUri: Uri = Helper.getDefaultImage("")

                ivUserProfile.setImageURI(defaultUri)
                if(battles.imageUrl != "") {

                    val uri: Uri = Uri.parse(battles.imageUrl)
                    ivUserProfile.setImageURI(uri)
                    val roundParam: RoundingParams = RoundingParams.fromCornersRadius(5f)
                    roundParam.setBorder(ContextCompat.getColor(mContext, R.color.white), 1.0f)
                    roundParam.setRoundAsCircle(true)
                    ivUserProfile.getHierarchy().setRoundingParams(roundParam)
                }

                firstImage.visibility = View.GONE
                secondImage.visibility = View.GONE
                imageVs.visibility = View.GONE

                // The percentage labels and overlays stay hidden unless the vote and end-date test
                // below shows them.
                imageFirstPercentage.visibility = View.GONE
                imageFirstPercentageOverlay.visibility = View.GONE
                imageSecondPercentage.visibility = View.GONE
                imageSecondPercentageOverlay.visibility = View.GONE

                timeStamp.text = battles.createdDate

                // As in the statement branch, the previous timer is cancelled and the remaining
                // time is clamped at zero before deciding whether to start a new timer.
                battlesCountDownTimer?.cancel()
                totalMillis = 0
                val currentDate: Long = System.currentTimeMillis()
                val endDate: Long = Helper.getMilliFromDate(Helper.convertInLocalTime(battles.endDate))

                if (endDate > currentDate) {
                    totalMillis = endDate - currentDate
                }
                timer.setText(AppController.getContext()?.getResources()?.getString(R.string.lbl_time_finished))

                txtRemainTime.setVisibility(View.VISIBLE)

                if (totalMillis != 0L) {
                    battleResult1.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_battle_result))

                    // The timer is stored in the holder so that later binds and detaches can
                    // cancel it.
                    battlesCountDownTimer = BattleImageTimer(this@BattlesListAdapter, this, totalMillis, 1000).start()
                } else {
                    setBattleResultTextView(battles, battleResult1)
                    txtRemainTime.setVisibility(View.GONE)
                }

                if (battles.isFavorite) {
                    favoriteBattle.setVisibility(View.VISIBLE)
                } else {
                    favoriteBattle.setVisibility(View.GONE)
                }
                if (battles.topicImg != null) {
                    val uri: Uri = Uri.parse(battles.topicImg)
                    topicImage.getHierarchy().setProgressBarImage(CircleProgressBarDrawable())
                    topicImage.setImageURI(uri)
                }
                if (battles.location != null) {
                    val uri: Uri = Uri.parse(battles.location)
                    flag.setImageURI(uri)
                }



                repliesCount.setText(String.format("%s", Helper.formatLongNumber(battles.repliesCount.toLong())))
                if (battles.repliesCount > 1) {
                    lblBattlesListRepliesCount.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_comments))
                } else {
                    lblBattlesListRepliesCount.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_comment))
                }

                battlesVoteCount.setText(String.format("%d", battles.votesCount))
                if (battles.votesCount > 1) {
                    lblBattlesVoteCount.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_votes))
                } else {
                    lblBattlesVoteCount.setText(AppController.getContext()?.getResources()?.getString(
                        R.string.lbl_vote))
                }

                val formatter = SimpleDateFormat(AppConfig.DATE_PATTERN)
                var date: Date? = null
                try {
                    date = formatter.parse(Helper.convertInLocalTime(battles.endDate))
                } catch (ex: ParseException) {
                    ex.printStackTrace()
                }

                // Percentages stay hidden while the battle is running and the user has not voted
                if (battles.voteNumber == "0" && date!!.compareTo(Date()) >= 0) {


                } else {
                    // Both sides' percentages are shown together with their overlays, and the text
                    // keeps the stored value followed by a percent sign.
                    imageFirstPercentage.setVisibility(View.VISIBLE)
                    imageFirstPercentageOverlay.setVisibility(View.VISIBLE)
                    imageSecondPercentage.setVisibility(View.VISIBLE)
                    imageSecondPercentageOverlay.setVisibility(View.VISIBLE)
                    imageFirstPercentage.text = String.format("%s%%", battles.sideOnePerc)
                    imageSecondPercentage.text = String.format("%s%%", battles.sideTwoPerc)
                }
                firstImage.setVisibility(View.VISIBLE)
                secondImage.setVisibility(View.VISIBLE)
                imageVs.setVisibility(View.VISIBLE)

                // Each bind sets a fresh circular progress drawable, which is shown while the side
                // images load.
                firstImage.getHierarchy().setProgressBarImage(CircleProgressBarDrawable())
                secondImage.getHierarchy().setProgressBarImage(CircleProgressBarDrawable())


                // A null image URL leaves that side showing whatever was loaded into it before.
                if (battles.firstImage != null) {
                    val uri: Uri = Uri.parse(battles.firstImage)
                    firstImage.setImageURI(uri)
                }
                if (battles.secondImage != null) {
                    val uri: Uri = Uri.parse(battles.secondImage)
                    secondImage.setImageURI(uri)
                }
                // Clickability, background and padding are reset on every bind, because only the
                // voted side gets the green frame below.
                firstImage.isClickable = true
                secondImage.isClickable = true
                firstImage.setBackgroundResource(0)
                secondImage.setBackgroundResource(0)
                firstImage.setPadding(0, 0, 0, 0)
                secondImage.setPadding(0, 0, 0, 0)

                val loggedIn_userId:Int? = session.getUserId()
                val battles_userId = battles.userId
                // The author's own battle makes both images unclickable; otherwise the voted side
                // gets a green background with 10 padding on every edge, showing as a frame, with
                // no night-mode variant.
                if(loggedIn_userId != null && loggedIn_userId == battles_userId) {
                    firstImage.isClickable = false
                    secondImage.isClickable = false
                } else if (battles.voteNumber == "1") {
                    firstImage.setBackgroundResource(R.color.main_green)
                    firstImage.setPadding(10,10,10,10)
                } else if (battles.voteNumber == "2") {
                    secondImage.setBackgroundResource(R.color.main_green)
                    secondImage.setPadding(10,10,10,10)
                }



            }
        }
        // The root view is tagged with the position as well, for code that reads it from itemView.
        holder.itemView.setTag(position)
    }

    /**
     * Only a type equal to "statement", compared case-sensitively, gives the statement layout; any
     * other value, including a missing one, falls through to the image layout.
     */
    override fun getItemViewType(position: Int): Int {
        val battle = battleList[position]
        return if (battle.type.equals("statement")) {
            TYPE_STATEMENT
        } else {
            TYPE_IMAGE
        }
    }

    override fun getItemCount(): Int {
        return battleList.size
    }

    /**
     * The holder's countdown, kept in [timer], runs only while its row is attached, and restarts
     * from the end date when it is attached again; [newTimer] makes one for the time left.
     */
    private fun countDownWhileAttached(holder: RecyclerView.ViewHolder, timer: KMutableProperty0<CountDownTimer?>, newTimer: (Long) -> CountDownTimer) {
        // The listener is registered once per holder from its init block and stays for the
        // holder's whole life, across all rebinds.
        holder.itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // adapterPosition is NO_POSITION while the adapter has pending changes for this
                // row, and in that case no timer is started.
                val pos = holder.adapterPosition
                // A timer that is already set, usually by the bind that runs just before attach,
                // is kept, so this path only runs after a detach has cleared the field.
                if (timer.get() == null && pos != RecyclerView.NO_POSITION) {
                    // The remaining time is recomputed from the end date instead of reusing
                    // totalMillis, because totalMillis holds the last bound row's value.
                    val left = Helper.getMilliFromDate(Helper.convertInLocalTime(battleList[pos].endDate)) - System.currentTimeMillis()
                    // No timer is created once the end date has passed, for example when left is
                    // -5000.
                    if (left > 0) timer.set(newTimer(left).start())
                }
            }

            // Cancelling and nulling the timer together lets the next attach start a fresh one
            // with the correct remaining time.
            override fun onViewDetachedFromWindow(v: View) {
                timer.get()?.cancel()
                timer.set(null)
            }
        })
    }

    /**
     * Empties the backing list and refreshes every row.
     */
    fun clear() {
        battleList.clear()
        notifyDataSetChanged()
    }

    /**
     * The list must not be null, because the !! throws otherwise; the new items are appended after
     * the existing ones and every row is refreshed.
     */
    fun addAll(list: List<Battle>?) {
        battleList.addAll(list!!)
        notifyDataSetChanged()
    }

    /**
     * The parameters are, in order: the session user id, battleId, the reporting id, the literal
     * "battle", reasonComment and reasonText, all as strings. reasonComment is cleared before the
     * task runs, so the next report does not resend it.
     */
    fun executeReporting(reportingId: Int, reportingBody: CharSequence) {
        reasonText = reportingBody.toString()
        val asyncTaskParams = AsyncTaskParams(session.getUserId().toString(), battleId.toString(), reportingId.toString(), "battle", reasonComment, reasonText)
        reasonComment = ""
        SetReporting().execute(asyncTaskParams)
    }

    /**
     * The label depends on which side ownerVote names and which side has the higher percentage,
     * with null percentages treated as 0. For example, "60" against "40" gives won with ownerVote
     * "1" and lost with "2". Equal percentages, or any other ownerVote, give draw.
     */
    private fun setBattleResultTextView(battles : Battle, battleResult1 : TextView) {
        val ownerVote:String? = battles.ownerVote
        val sidePercentageOne :Int? = battles.sideOnePerc?.toInt() ?: 0
        val sidePercentageTwo : Int? = battles.sideTwoPerc?.toInt()  ?: 0

        if( ((sidePercentageOne!! > sidePercentageTwo!!) && (ownerVote == "1")) || ((sidePercentageOne!! < sidePercentageTwo!!) && (ownerVote == "2"))) {
            battleResult1.setText(AppController.getContext()?.getResources()?.getString(
                R.string.lbl_battle_result_won))
        } else if(((sidePercentageOne!! > sidePercentageTwo!!) && (ownerVote == "2")) || ((sidePercentageOne!! < sidePercentageTwo!!) && (ownerVote == "1"))) {
            battleResult1.setText(AppController.getContext()?.getResources()?.getString(
                R.string.lbl_battle_result_lost))
        } else {
            battleResult1.setText(AppController.getContext()?.getResources()?.getString(
                R.string.lbl_battle_result_draw))
        }
    }

    /**
     * Looks up all of the statement row's views once. It also serves as the
     * BattleMenuClickListener.Row that the menu listener receives, exposing the adapter through
     * outer and the favorite icon through favoriteBattle.
     */
    inner class BattleStatementViewHolder(view: View) : RecyclerView.ViewHolder(view), BattleMenuClickListener.Row {
        val adapter get() = this@BattlesListAdapter
        override val outer get() = this@BattlesListAdapter
        var name: TextView
        var location: TextView

        var firstStatement: TextView
        var secondStatement: TextView

        var repliesCount: TextView
        var lblBattlesListRepliesCount: TextView
        var setting: ImageView
        override var favoriteBattle: ImageView
        var ivShareBattle: ImageView
        var ivComment: ImageView
        var statementVs: TextView
        var statementFirstPercentage: TextView
        var statementFirstPercentageOverlay: ImageView

        var statementSecondPercentage: TextView
        var statementSecondPercentageOverlay: ImageView

        var timeStamp: TextView
        var timer: TextView
        var txtRemainTime: TextView
        var battlesVoteCount: TextView
        var lblBattlesVoteCount: TextView
        var battleResult1: TextView
        var ivUserProfile: SimpleDraweeView
        var topicImage: SimpleDraweeView
        var flag: SimpleDraweeView
        var battlePermission: SimpleDraweeView

        /**
         * The running countdown for this holder, written by onBindViewHolder and by the attach
         * listener, and cancelled by the next bind or by detach.
         */
        var battlesCountDownTimer: CountDownTimer? = null

        init {

            name = view.findViewById(R.id.single_battle_name) as TextView
            location = view.findViewById(R.id.single_battle_location) as TextView

            firstStatement = view.findViewById(R.id.single_battle_first_statement) as TextView
            secondStatement = view.findViewById(R.id.single_battle_second_statement) as TextView

            repliesCount = view.findViewById(R.id.single_battle_replies_count) as TextView
            lblBattlesListRepliesCount = view.findViewById(R.id.lbl_battles_list_replies_count) as TextView
            statementFirstPercentage = view.findViewById(R.id.statement_battle_first_percentage) as TextView
            statementSecondPercentage = view.findViewById(R.id.statement_battle_second_percentage) as TextView
            setting = view.findViewById(R.id.battles_setting) as ImageView
            favoriteBattle = view.findViewById(R.id.battles_favorite) as ImageView
            ivShareBattle = view.findViewById(R.id.battles_share) as ImageView
            ivComment = view.findViewById(R.id.battles_list_reply) as ImageView

            statementFirstPercentageOverlay = view.findViewById(R.id.statement_battle_first_percentage_overlay) as ImageView
            statementSecondPercentageOverlay = view.findViewById(R.id.statement_battle_second_percentage_overlay) as ImageView

            timeStamp = view.findViewById(R.id.single_battle_timestamp) as TextView
            timer = view.findViewById(R.id.single_battle_timer) as TextView
            txtRemainTime = view.findViewById(R.id.txt_remain_time) as TextView
            battlesVoteCount = view.findViewById(R.id.battles_vote_count) as TextView
            lblBattlesVoteCount = view.findViewById(R.id.lbl_battles_vote_count) as TextView
            statementVs = view.findViewById(R.id.statement_vs) as TextView
            battleResult1 = view.findViewById(R.id.single_battle_result) as TextView

            ivUserProfile = view.findViewById(R.id.single_battle_profile) as SimpleDraweeView
            topicImage = view.findViewById(R.id.battle_topic) as SimpleDraweeView
            flag = view.findViewById(R.id.display_country_flag) as SimpleDraweeView

            battlePermission = view.findViewById(R.id.single_battle_permission) as SimpleDraweeView

            // The battles_result view is hidden once at creation, and no bind shows it again.
            val battlesResult = view.findViewById(R.id.battles_result) as ImageView
            battlesResult.visibility = View.GONE


            // Typefaces are applied once per holder, because recycled holders keep them across
            // binds.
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


            // Each listener is built once with the holder, not with a position, so rebinding never
            // replaces it; the current position is in the tags set by onBindViewHolder.
            location.setOnClickListener(StatementLocationClick(this@BattleStatementViewHolder))
            ivUserProfile.setOnClickListener(StatementProfileClick(this@BattleStatementViewHolder))
            name.setOnClickListener(StatementNameClick(this@BattleStatementViewHolder))
            topicImage.setOnClickListener(StatementTopicClick(this@BattleStatementViewHolder))

            firstStatement.setOnClickListener(StatementFirstClick(this@BattleStatementViewHolder))
            secondStatement.setOnClickListener(StatementSecondClick(this@BattleStatementViewHolder))
            lblBattlesVoteCount.setOnClickListener(StatementLblVoteCountClick(this@BattleStatementViewHolder))
            battlesVoteCount.setOnClickListener(StatementVoteCountClick(this@BattleStatementViewHolder))
            setting.setOnClickListener(BattleStatementMenuClickListener(this@BattleStatementViewHolder))
            ivShareBattle.setOnClickListener(StatementShareClick(this@BattleStatementViewHolder))
            ivComment.setOnClickListener(StatementCommentClick(this@BattleStatementViewHolder))
            repliesCount.setOnClickListener(StatementRepliesCountClick(this@BattleStatementViewHolder))
            lblBattlesListRepliesCount.setOnClickListener(StatementLblRepliesClick(this@BattleStatementViewHolder))
            // The lambda builds a timer with the remaining time it is given and a 1000 ms tick,
            // and countDownWhileAttached starts it and stores it in battlesCountDownTimer.
            countDownWhileAttached(this, this::battlesCountDownTimer) { BattleStatementTimer(this@BattlesListAdapter, this, it, 1000) }

        }
    }


    /**
     * Looks up the image row's views once, including the two side images and their magnet icons,
     * and serves as the BattleMenuClickListener.Row for this layout.
     */
    inner class BattleImageViewHolder(view: View) : RecyclerView.ViewHolder(view), BattleMenuClickListener.Row {
        val adapter get() = this@BattlesListAdapter
        override val outer get() = this@BattlesListAdapter
        /**
         * These statement fields are never assigned in this holder and stay null; the setTypeface
         * calls below receive them as null.
         */
        var firstStatement: TextView? = null
        var secondStatement: TextView? = null
        private var statementVs: TextView? = null
        var name: TextView
        var location: TextView
        var repliesCount: TextView
        var lblBattlesListRepliesCount: TextView
        var setting: ImageView
        override var favoriteBattle: ImageView
        var ivShareBattle: ImageView
        var ivComment: ImageView
        var imageFirstPercentage: TextView
        var imageFirstPercentageOverlay: ImageView
        var imageSecondPercentage: TextView
        var imageSecondPercentageOverlay: ImageView
        var timeStamp: TextView
        var timer: TextView
        var txtRemainTime: TextView
        var battlesVoteCount: TextView
        var lblBattlesVoteCount: TextView
        var imageVs: TextView
        var battleResult1: TextView
        var ivUserProfile: SimpleDraweeView
        var topicImage: SimpleDraweeView
        var flag: SimpleDraweeView
        var firstImage: SimpleDraweeView
        var secondImage: SimpleDraweeView
        var firstImageMagnet: ImageView
        var secondImageMagnet: ImageView

        /**
         * This holder's countdown, written and cancelled the same way as in the statement holder.
         */
        var battlesCountDownTimer: CountDownTimer? = null
        var battlePermission: SimpleDraweeView

        init {

            name = view.findViewById(R.id.single_battle_name) as TextView
            location = view.findViewById(R.id.single_battle_location) as TextView
            repliesCount = view.findViewById(R.id.single_battle_replies_count) as TextView
            lblBattlesListRepliesCount = view.findViewById(R.id.lbl_battles_list_replies_count) as TextView
            setting = view.findViewById(R.id.battles_setting) as ImageView
            favoriteBattle = view.findViewById(R.id.battles_favorite) as ImageView
            ivShareBattle = view.findViewById(R.id.battles_share) as ImageView
            ivComment = view.findViewById(R.id.battles_list_reply) as ImageView

            timeStamp = view.findViewById(R.id.single_battle_timestamp) as TextView
            timer = view.findViewById(R.id.single_battle_timer) as TextView
            txtRemainTime = view.findViewById(R.id.txt_remain_time) as TextView
            battlesVoteCount = view.findViewById(R.id.battles_vote_count) as TextView
            lblBattlesVoteCount = view.findViewById(R.id.lbl_battles_vote_count) as TextView
            imageVs = view.findViewById(R.id.image_vs) as TextView
            battleResult1 = view.findViewById(R.id.single_battle_result) as TextView

            ivUserProfile = view.findViewById(R.id.single_battle_profile) as SimpleDraweeView
            topicImage = view.findViewById(R.id.battle_topic) as SimpleDraweeView
            flag = view.findViewById(R.id.display_country_flag) as SimpleDraweeView

            firstImage = view.findViewById(R.id.single_battle_first_image) as SimpleDraweeView
            secondImage = view.findViewById(R.id.single_battle_second_image) as SimpleDraweeView

            battlePermission = view.findViewById(R.id.single_battle_permission) as SimpleDraweeView

            firstImageMagnet = view.findViewById(R.id.first_image_magnet) as ImageView
            secondImageMagnet = view.findViewById(R.id.second_image_magnet) as ImageView

            // Any colour filter is cleared once at creation; binds change only the background and
            // padding of the image.
            firstImage.clearColorFilter()
            imageFirstPercentage = view.findViewById(R.id.image_battle_first_percentage) as TextView
            imageFirstPercentageOverlay = view.findViewById(R.id.image_battle_first_percentage_overlay) as ImageView
            imageSecondPercentage = view.findViewById(R.id.image_battle_second_percentage) as TextView
            imageSecondPercentageOverlay = view.findViewById(R.id.image_battle_second_percentage_overlay) as ImageView

            val battlesResult = view.findViewById(R.id.battles_result) as ImageView
            battlesResult.visibility = View.GONE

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

            // The magnet icons get their own listeners, and they read the bound position through
            // the tags set in onBindViewHolder.
            firstImageMagnet.setOnClickListener(ImageFirstMagnetClick(this@BattleImageViewHolder))
            secondImageMagnet.setOnClickListener(ImageSecondMagnetClick(this@BattleImageViewHolder))
            location.setOnClickListener(ImageLocationClick(this@BattleImageViewHolder))
            ivUserProfile.setOnClickListener(ImageProfileClick(this@BattleImageViewHolder))
            name.setOnClickListener(ImageNameClick(this@BattleImageViewHolder))
            topicImage.setOnClickListener(ImageTopicClick(this@BattleImageViewHolder))
            firstImage.setOnClickListener(ImageFirstClick(this@BattleImageViewHolder))
            secondImage.setOnClickListener(ImageSecondClick(this@BattleImageViewHolder))
            lblBattlesVoteCount.setOnClickListener(ImageLblVoteCountClick(this@BattleImageViewHolder))
            battlesVoteCount.setOnClickListener(ImageVoteCountClick(this@BattleImageViewHolder))

            // The settings icon in this layout uses BattleOptionsClickListener, while the
            // statement layout uses BattleStatementMenuClickListener.
            setting.setOnClickListener(BattleOptionsClickListener(this@BattleImageViewHolder))
            ivShareBattle.setOnClickListener(ImageShareClick(this@BattleImageViewHolder))
            ivComment.setOnClickListener(ImageCommentClick(this@BattleImageViewHolder))
            repliesCount.setOnClickListener(ImageRepliesCountClick(this@BattleImageViewHolder))
            lblBattlesListRepliesCount.setOnClickListener(ImageLblRepliesClick(this@BattleImageViewHolder))
            // Same timer wiring as the statement holder, but each timer is created as a
            // BattleImageTimer.
            countDownWhileAttached(this, this::battlesCountDownTimer) { BattleImageTimer(this@BattlesListAdapter, this, it, 1000) }
        }
    }

    /**
     * The two view-type codes only need to differ from each other, because onCreateViewHolder and
     * onBindViewHolder compare against TYPE_STATEMENT alone.
     */
    companion object {
        private val TYPE_STATEMENT = 1
        private val TYPE_IMAGE = 2
    }
}
