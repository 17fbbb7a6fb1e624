package com.alrafen.sociabatt.adapter

import android.view.View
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
 * Vote through an image magnet of a feed row, the row twin of [FirstImageVoteListener]: the battle
 * is the one at the tapped view's position, and [voteNumber] is the side sent, 1 for the first
 * image (see [ImageSecondMagnetClick] for the second).
 */
internal class ImageFirstMagnetClick(private val holder: BattlesListAdapter.BattleImageViewHolder, private val voteNumber: Int = 1) : View.OnClickListener {

    override fun onClick(v: View) {
        val battle = holder.adapter.battleList[v.tag as Int]
        // Only a battle whose end date is still ahead takes a vote; otherwise only the
        // msg_cant_pick toast is shown.
        if (Helper.getMilliFromDate(Helper.convertInLocalTime(battle.endDate)) > System.currentTimeMillis()) {
            Helper.playSoundFile(R.raw.sound)
            holder.adapter.battleId1 = battle.battleId
            holder.adapter.battleUserId = battle.userId
            holder.adapter.battleTitle = Battle.getName(battle)
            holder.adapter.modeType = "image"
            holder.adapter.voteNumber = voteNumber
            holder.adapter.isVoted = battle.voteStatus

            // Both backgrounds are cleared so that only the image picked below ends up
            // highlighted.
            holder.firstImage.setBackgroundResource(0)
            holder.secondImage.setBackgroundResource(0)
            VolleyHelper.setVoting(holder.adapter.mContext, holder.adapter.isVoted, holder.adapter.session.userId.toString(), holder.adapter.battleId1.toString(), holder.adapter.battleUserId.toString(), holder.adapter.battleTitle, holder.adapter.voteNumber.toString(), holder.adapter.modeType!!, object : VolleyCallback {
                override fun onSuccess(result: String) {
                    try {
                        val voteObject = JSONObject(result).getJSONObject("vote")
                        val count = voteObject.getString("count")
                        // "voted" shows the percentages and tells the owner; any other case
                        // removes the highlight set below.
                        if (voteObject.getString("case") == "voted") {
                            holder.adapter.isVoted = 0
                            holder.imageFirstPercentageOverlay.visibility = View.VISIBLE
                            holder.imageFirstPercentage.visibility = View.VISIBLE
                            holder.imageFirstPercentage.text = String.format("%s%%", voteObject.getString("voteSideOnePerc"))
                            holder.imageSecondPercentageOverlay.visibility = View.VISIBLE
                            holder.imageSecondPercentage.visibility = View.VISIBLE
                            holder.imageSecondPercentage.text = String.format("%s%%", voteObject.getString("voteSideTwoPerc"))

                            val title = AppController.context?.resources?.getString(R.string.app_name)
                            val message = holder.adapter.session.fullName + " " + AppController.context?.resources?.getString(R.string.lbl_voted_battle) + " " + holder.adapter.battleTitle
                            val extraData = "\"activity\": \"vote_on_battle\",\"itemId\": \"" + holder.adapter.battleId1 + "\""
                            if (title != null) {
                                NotificationHelper.sendPushNotification(voteObject.getString("owner_id"), title, message, "vote", "vote" + holder.adapter.battleId1, Helper.getCurrentUserImageProfilePath(holder.adapter.session), extraData, 1)
                            }
                        } else {
                            holder.adapter.isVoted = 1
                            holder.firstImage.setBackgroundResource(0)
                            holder.secondImage.setBackgroundResource(0)
                            holder.firstImage.setPadding(0, 0, 0, 0)
                            holder.secondImage.setPadding(0, 0, 0, 0)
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

            // The picked image is framed at once; the padding lets the background show around it.
            val picked = if (voteNumber == 1) holder.firstImage else holder.secondImage
            picked.setBackgroundResource(R.color.main_green)
            picked.setPadding(10, 10, 10, 10)
        } else {
            Helper.showToast(holder.adapter.mContext, holder.adapter.mContext.resources.getString(R.string.msg_cant_pick), Toast.LENGTH_SHORT)
        }
    }
}
