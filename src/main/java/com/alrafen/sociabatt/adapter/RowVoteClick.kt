package com.alrafen.sociabatt.adapter

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.model.Battle
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.NotificationHelper
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * The vote flow that the image magnets ([ImageFirstMagnetClick]) and the statements
 * ([StatementFirstClick]) of a feed row share: the battle is the one at the tapped view's
 * position, [voteNumber] is the side sent and [modeType] the kind of battle. The subclasses clear,
 * show and highlight their own side views.
 */
internal abstract class RowVoteClick(private val adapter: BattlesListAdapter, protected val voteNumber: Int, private val modeType: String) : View.OnClickListener {

    /** The row's vote count and its label, rewritten from the answer. */
    protected abstract val battlesVoteCount: TextView
    protected abstract val lblBattlesVoteCount: TextView

    /** Clears the row's sides before the request. */
    protected abstract fun clearSides()

    /** Shows the percentages of a "voted" answer. */
    protected abstract fun showVoted(voteObject: JSONObject)

    /** Takes the highlight off again after any other answer. */
    protected abstract fun clearPicked()

    /** Highlights the picked side at once, without waiting for the answer. */
    protected abstract fun highlightPicked()

    override fun onClick(v: View) {
        val battle = adapter.battleList[v.tag as Int]
        // Only a battle whose end date is still ahead takes a vote; otherwise only the
        // msg_cant_pick toast is shown.
        if (Helper.getMilliFromDate(Helper.convertInLocalTime(battle.endDate)) > System.currentTimeMillis()) {
            Helper.playSoundFile(R.raw.sound)
            adapter.battleId1 = battle.battleId
            adapter.battleUserId = battle.userId
            adapter.battleTitle = Battle.getName(battle)
            adapter.modeType = modeType
            adapter.voteNumber = voteNumber
            adapter.isVoted = battle.voteStatus

            clearSides()
            VolleyHelper.setVoting(adapter.mContext, adapter.isVoted, adapter.session.userId.toString(), adapter.battleId1.toString(), adapter.battleUserId.toString(), adapter.battleTitle, adapter.voteNumber.toString(), adapter.modeType!!, object : VolleyCallback {
                override fun onSuccess(result: String) {
                    try {
                        val voteObject = JSONObject(result).getJSONObject("vote")
                        val count = voteObject.getString("count")
                        battle.takeVote(voteObject, voteNumber)
                        // "voted" shows the percentages and tells the owner; any other case
                        // removes the highlight set below.
                        if (voteObject.getString("case") == "voted") {
                            adapter.isVoted = 0
                            showVoted(voteObject)

                            val title = AppController.context?.resources?.getString(R.string.app_name)
                            val message = adapter.session.fullName + " " + AppController.context?.resources?.getString(R.string.lbl_voted_battle) + " " + Battle.getName(battle)
                            val extraData = "\"activity\": \"vote_on_battle\",\"itemId\": \"" + battle.battleId + "\""
                            if (title != null) {
                                NotificationHelper.sendPushNotification(voteObject.getString("owner_id"), title, message, "vote", "vote" + battle.battleId, Helper.getCurrentUserImageProfilePath(adapter.session), extraData, 1)
                            }
                        } else {
                            adapter.isVoted = 1
                            clearPicked()
                        }
                        // Printed as a plain integer, as the row's bind does.
                        battlesVoteCount.text = String.format("%d", count.toInt())
                        if (count.toInt() > 1) {
                            lblBattlesVoteCount.text = AppController.context?.resources?.getString(R.string.lbl_votes)
                        } else {
                            lblBattlesVoteCount.text = AppController.context?.resources?.getString(R.string.lbl_vote)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })

            highlightPicked()
        } else {
            Helper.showToast(adapter.mContext, adapter.mContext.resources.getString(R.string.msg_cant_pick), Toast.LENGTH_SHORT)
        }
    }
}
