/*
 * Handles a tap on a battle's second image with the same flow as the first-image listener, but it
 * votes for side 2 and outlines the second image. A zero totalMillis shows a refusal toast.
 * Otherwise the battle's data is copied into adapter fields, the vote is sent with setVoting, and
 * the second image is outlined at once. The callback updates the battle model, then either reveals
 * both percentages and pushes a notification to the owner, or clears the outline. In both cases it
 * rewrites the vote count and its singular or plural label.
 */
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

internal class SecondImageVoteListener(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    override fun onClick(v: View) {

        // Voting is refused only when totalMillis is exactly 0.
        if (holder.adapter.totalMillis == 0L) {
            Helper.showToast(
                holder.adapter.mContext,
                holder.adapter.mContext.resources.getString(R.string.msg_cant_pick),
                Toast.LENGTH_SHORT
            )
        } else {
            Helper.playSoundFile(R.raw.sound)
            // The callback reads these shared adapter fields again when the reply comes in, so it
            // uses their values at that moment.
            holder.adapter.battleId1 = holder.adapter.battle!!.battleId
            holder.adapter.battleUserId = holder.adapter.battle!!.userId
            holder.adapter.battleTitle1 = Battle.getName(holder.adapter.battle!!)
            holder.adapter.modeType = "image"
            // The value 2 marks the second image as the chosen side, both in the request and in
            // takeVote.
            holder.adapter.voteNumber = 2
            // This is sent as the current vote state; the reply's case then decides what isVoted
            // becomes.
            holder.adapter.isVoted = holder.adapter.battle!!.voteStatus

            // Both images lose their outline before the request, so only the second is highlighted
            // afterwards.
            val firstImg = holder.battleFirstImage
            firstImg?.setBackgroundResource(0)
            val secondImg = holder.battleSecondImage
            secondImg?.setBackgroundResource(0)

            VolleyHelper.setVoting(
                holder.adapter.mContext,
                holder.adapter.isVoted,
                holder.adapter.session.userId.toString(),
                holder.adapter.battleId1.toString(),
                holder.adapter.battleUserId.toString(),
                holder.adapter.battleTitle1,
                holder.adapter.voteNumber.toString(),
                holder.adapter.modeType!!,
                object : VolleyCallback {
                    override fun onSuccess(result: String) {
                        try {
                            // A missing "vote", "count" or "case" key throws JSONException and
                            // stops all view updates.
                            val resultObj = JSONObject(result)
                            val voteObj = resultObj.getJSONObject("vote")

                            val votesCount = voteObj.getString("count")
                            val voteCase = voteObj.getString("case")
                            // The reply is applied to the battle for side 2 before branching on
                            // its case.
                            holder.adapter.battle?.takeVote(voteObj, 2)

                            // Any case other than "voted" is handled as the un-voted state.
                            if (voteCase == "voted") {

                                // Set to 0 after "voted" and to 1 otherwise.
                                holder.adapter.isVoted = 0

                                holder.battleImageFirstPercentageOverlay?.visibility = View.VISIBLE

                                holder.battleImageFirstPercentage?.visibility = View.VISIBLE
                                // Both sides' percentages are shown, not just the chosen one; "48"
                                // displays as "48%".
                                holder.battleImageFirstPercentage?.text = String.format(
                                    "%s%%",
                                    voteObj.getString("voteSideOnePerc")
                                )

                                holder.battleImageSecondPercentageOverlay?.visibility = View.VISIBLE

                                holder.battleImageSecondPercentage?.visibility = View.VISIBLE
                                holder.battleImageSecondPercentage?.text = String.format(
                                    "%s%%",
                                    voteObj.getString("voteSideTwoPerc")
                                )

                                val ownerId = voteObj.getString("owner_id")
                                // A null context gives a null title, which suppresses the push
                                // below.
                                val notificationTitle = AppController.context?.resources?.getString(R.string.app_name)
                                // The voter's full name, the voted-battle label and the battle
                                // title are joined with single spaces.
                                val notificationMessage = (holder.adapter.session.fullName
                                            + " "
                                            + AppController.context?.resources?.getString(R.string.lbl_voted_battle)
                                            + " "
                                            + holder.adapter.battleTitle1)

                                // Key-value pairs without surrounding braces name the activity and
                                // the battle id.
                                val addInfo = "\"activity\": \"vote_on_battle\"," +
                                        "\"itemId\": \"" + holder.adapter.battleId1 + "\""

                                val image =
                                    Helper.getCurrentUserImageProfilePath(holder.adapter.session)

                                if (notificationTitle != null) {

                                    // This goes to the owner_id from the reply, with tag "vote"
                                    // plus the battle id and a final argument of 1.
                                    NotificationHelper.sendPushNotification(
                                        ownerId,
                                        notificationTitle,
                                        notificationMessage,
                                        "vote",
                                        "vote" + holder.adapter.battleId1,
                                        image,
                                        addInfo,
                                        1
                                    )
                                }

                            } else {

                                // The highlight from onClick is removed because the reply was not
                                // "voted".
                                holder.adapter.isVoted = 1

                                val firstImgOl = holder.battleFirstImage
                                firstImgOl?.setBackgroundResource(0)
                                val secondImgOl = holder.battleSecondImage
                                secondImgOl?.setBackgroundResource(0)

                                // This resets the 10-pixel padding that the green outline uses.
                                holder.battleFirstImage?.setPadding(0, 0, 0, 0)
                                holder.battleSecondImage?.setPadding(0, 0, 0, 0)
                            }

                            // The count string is parsed to a Long before formatting.
                            holder.battleVoteCount.text =
                                String.format("%s", Helper.formatLongNumber(votesCount.toLong()))

                            // For example, "2" gets lbl_votes, while "1" or "0" gets lbl_vote.
                            if (votesCount.toInt() > 1) {
                                holder.battleVoteCountLabel.text =
                                    AppController.context?.resources?.getString(R.string.lbl_votes)
                            } else {
                                holder.battleVoteCountLabel.text =
                                    AppController.context?.resources?.getString(R.string.lbl_vote)
                            }

                        } catch (e: JSONException) {

                            // On failure the trace is only printed; the vote count and its label
                            // keep their old text.
                            e.printStackTrace()
                        }

                    }
                })

            // The green background shows through the 10-pixel padding as a border around the
            // second image.
            secondImg?.setBackgroundResource(R.color.main_green)
            secondImg?.setPadding(10, 10, 10, 10)
        }
    }
}
