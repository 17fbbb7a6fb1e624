package com.alrafen.sociabatt.adapter

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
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
 * Vote for a statement of a feed row, the row twin of [StatementClickListener]: the battle is the
 * one at the tapped view's position, and [voteNumber] is the side sent, 1 for the first statement
 * (see [StatementSecondClick] for the second).
 */
internal class StatementFirstClick(private val holder: BattlesListAdapter.BattleStatementViewHolder, private val voteNumber: Int = 1) : View.OnClickListener {

    override fun onClick(v: View) {
        val battle = holder.adapter.battleList[v.tag as Int]
        // Only a battle whose end date is still ahead takes a vote; otherwise only the
        // msg_cant_pick toast is shown.
        if (Helper.getMilliFromDate(Helper.convertInLocalTime(battle.endDate)) > System.currentTimeMillis()) {
            Helper.playSoundFile(R.raw.sound)
            holder.adapter.battleId1 = battle.battleId
            holder.adapter.battleUserId = battle.userId
            holder.adapter.battleTitle = Battle.getName(battle)
            holder.adapter.modeType = "statement"
            holder.adapter.voteNumber = voteNumber
            holder.adapter.isVoted = battle.voteStatus

            // Old highlights and percentages are cleared before the request.
            holder.firstStatement.setBackgroundResource(0)
            holder.secondStatement.setBackgroundResource(0)
            holder.statementFirstPercentage.visibility = View.GONE
            holder.statementFirstPercentageOverlay.visibility = View.GONE
            holder.statementSecondPercentage.visibility = View.GONE
            holder.statementSecondPercentageOverlay.visibility = View.GONE
            VolleyHelper.setVoting(holder.adapter.mContext, holder.adapter.isVoted, holder.adapter.session.userId.toString(), holder.adapter.battleId1.toString(), holder.adapter.battleUserId.toString(), holder.adapter.battleTitle, holder.adapter.voteNumber.toString(), holder.adapter.modeType!!, object : VolleyCallback {
                override fun onSuccess(result: String) {
                    try {
                        val voteObject = JSONObject(result).getJSONObject("vote")
                        val count = voteObject.getString("count")
                        // "voted" shows the percentages and tells the owner; any other case
                        // removes the highlight set below.
                        if (voteObject.getString("case") == "voted") {
                            holder.adapter.isVoted = 0
                            holder.statementFirstPercentageOverlay.visibility = View.VISIBLE
                            holder.statementFirstPercentage.visibility = View.VISIBLE
                            holder.statementFirstPercentage.text = String.format("%s%%", voteObject.getString("voteSideOnePerc"))
                            holder.statementSecondPercentageOverlay.visibility = View.VISIBLE
                            holder.statementSecondPercentage.visibility = View.VISIBLE
                            holder.statementSecondPercentage.text = String.format("%s%%", voteObject.getString("voteSideTwoPerc"))
                            holder.firstStatement.setPadding(0, 20, 0, 90)
                            holder.secondStatement.setPadding(0, 20, 0, 90)

                            val title = AppController.context?.resources?.getString(R.string.app_name)
                            val message = holder.adapter.session.fullName + " " + AppController.context?.resources?.getString(R.string.lbl_voted_battle) + " " + holder.adapter.battleTitle
                            val extraData = "\"activity\": \"vote_on_battle\",\"itemId\": \"" + holder.adapter.battleId1 + "\""
                            if (title != null) {
                                NotificationHelper.sendPushNotification(voteObject.getString("owner_id"), title, message, "vote", "vote" + holder.adapter.battleId1, Helper.getCurrentUserImageProfilePath(holder.adapter.session), extraData, 1)
                            }
                        } else {
                            holder.adapter.isVoted = 1
                            holder.firstStatement.setBackgroundResource(0)
                            holder.secondStatement.setBackgroundResource(0)
                        }
                        // Printed as a plain integer, as the row's bind does.
                        holder.battlesVoteCount.text = String.format("%d", count.toInt())
                        if (count.toInt() > 1) {
                            holder.lblBattlesVoteCount.text = AppController.context?.resources?.getString(R.string.lbl_votes)
                        } else {
                            holder.lblBattlesVoteCount.text = AppController.context?.resources?.getString(R.string.lbl_vote)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })

            // The picked statement is highlighted at once, with a separate border for night mode.
            val picked = if (voteNumber == 1) holder.firstStatement else holder.secondStatement
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                picked.setBackgroundResource(R.drawable.vote_highlight_border)
            } else {
                picked.setBackgroundResource(R.drawable.vote_highlight_border_night)
            }
        } else {
            Helper.showToast(holder.adapter.mContext, holder.adapter.mContext.resources.getString(R.string.msg_cant_pick), Toast.LENGTH_SHORT)
        }
    }
}
