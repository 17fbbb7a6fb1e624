/*
 * Handles a vote for the second statement of the adapter's battle. When the adapter's totalMillis
 * is zero it only shows a toast. Otherwise it copies the battle's id, owner, name and vote status
 * into adapter fields, hides the percentage overlays and sends the vote through
 * VolleyHelper.setVoting, then sets a highlight border on the second statement. A JSON reply whose
 * case is "voted" shows both percentages and sends a push notification to the reply's owner_id.
 * Any other case clears the highlights. Either way, the vote count and its singular or plural
 * label are refreshed.
 */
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

internal class VoteClickListener constructor(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    override fun onClick(view: View?) {
        // A totalMillis of exactly 0 only shows the msg_cant_pick toast, with no state change and
        // no request.
        if (this.holder.adapter.totalMillis == 0L) {
            Helper.showToast(this.holder.adapter.mContext,this.holder.adapter.mContext.resources.getString(R.string.msg_cant_pick),Toast.LENGTH_SHORT)
        } else {
            Helper.playSoundFile(R.raw.sound)
            // These values are stored on the adapter, not in locals, and the callback below reads
            // battleId1 and battleTitle1 back from the adapter when it builds the notification.
            this.holder.adapter.battleId1 = this.holder.adapter.battle!!.battleId
            this.holder.adapter.battleUserId = this.holder.adapter.battle!!.userId
            this.holder.adapter.battleTitle1 = Battle.getName(this.holder.adapter.battle!!)
            // voteNumber 2 matches the takeVote(..., 2) call and the border later set on
            // battleSecondStatement.
            this.holder.adapter.modeType = "statement"
            this.holder.adapter.voteNumber = 2
            this.holder.adapter.isVoted = this.holder.adapter.battle!!.voteStatus
            // Both statements lose any earlier highlight, so only the second one ends up with the
            // border set after the request.
            this.holder.battleFirstStatement?.setBackgroundResource(0)
            this.holder.battleSecondStatement?.setBackgroundResource(0)

            // Hide percentage overlays.
            this.holder.battleStatementFirstPercentage?.visibility = View.GONE
            this.holder.battleStatementFirstPercentageOverlay?.visibility = View.GONE
            this.holder.battleStatementSecondPercentage?.visibility = View.GONE
            this.holder.battleStatementSecondPercentageOverlay?.visibility = View.GONE
            // Every id and voteNumber is passed as a string, and onSuccess receives the raw
            // response text.
            VolleyHelper.setVoting(this.holder.adapter.mContext, this.holder.adapter.isVoted,this.holder.adapter.session.userId.toString(), this.holder.adapter.battleId1.toString(), this.holder.adapter.battleUserId.toString(), this.holder.adapter.battleTitle1, this.holder.adapter.voteNumber.toString(), this.holder.adapter.modeType!!,object : VolleyCallback {
                override fun onSuccess(result: String) {
                    try {
                        // do stuff after voting
                        val jBattleObj = JSONObject(result)
                        // The reply must hold a "vote" object with "count" and "case". A missing
                        // key throws a JSONException, which is caught below.
                        val voteObject = jBattleObj.getJSONObject("vote")

                        // get vote count
                        val voteCount = voteObject.getString("count")
                        // get status
                        val voteStatus = voteObject.getString("case")
                        // The battle model takes the whole vote object with 2 before any view is
                        // updated.
                        this@VoteClickListener.holder.adapter.battle?.takeVote(voteObject, 2)

                        // if voted
                        if (voteStatus == "voted") {
                            // show percent
                            this@VoteClickListener.holder.adapter.isVoted = 0
                            // Show percentage overlays.
                            this@VoteClickListener.holder.battleStatementFirstPercentageOverlay?.visibility = View.VISIBLE
                            this@VoteClickListener.holder.battleStatementFirstPercentage?.visibility = View.VISIBLE
                            // Percentages are shown as sent with a % appended, so a
                            // voteSideOnePerc of "40" displays as "40%".
                            this@VoteClickListener.holder.battleStatementFirstPercentage?.text = String.format("%s%%", voteObject.getString("voteSideOnePerc"))
                            this@VoteClickListener.holder.battleStatementSecondPercentageOverlay?.visibility = View.VISIBLE
                            this@VoteClickListener.holder.battleStatementSecondPercentage?.visibility = View.VISIBLE
                            this@VoteClickListener.holder.battleStatementSecondPercentage?.text = String.format("%s%%", voteObject.getString("voteSideTwoPerc"))
                            // Padding is in pixels: 20 at the top and 90 at the bottom. The other
                            // branch does not reset it.
                            this@VoteClickListener.holder.battleFirstStatement?.setPadding(0, 20, 0, 90)
                            this@VoteClickListener.holder.battleSecondStatement?.setPadding(0, 20, 0, 90)
                            // The title comes from the app context, which may be null. Without a
                            // title, no notification is sent.
                            val title = AppController.context?.resources?.getString(R.string.app_name)
                            val pushToID = voteObject.getString("owner_id")
                            val pushMessage = this@VoteClickListener.holder.adapter.session.fullName + " " + AppController.context?.resources?.getString(R.string.lbl_voted_battle) + " " + this@VoteClickListener.holder.adapter.battleTitle1
                            // The payload is a JSON fragment without braces; for battle 42 it
                            // reads "activity": "vote_on_battle","itemId": "42".
                            val payload = "\"activity\": \"vote_on_battle\"," + "\"itemId\": \"" + this@VoteClickListener.holder.adapter.battleId1 + "\""
                            val battleImgUrl = Helper.getCurrentUserImageProfilePath(this@VoteClickListener.holder.adapter.session)

                            if (title != null) {
                                // The tag joins "vote" with the battle id, for example vote42. The
                                // image sent is the voter's own profile path.
                                NotificationHelper.sendPushNotification(pushToID, title, pushMessage, "vote", "vote" + this@VoteClickListener.holder.adapter.battleId1, battleImgUrl, payload, 1)
                            }
                        } else {
                            // not voted: clear highlight
                            this@VoteClickListener.holder.adapter.isVoted = 1
                            // For any case other than "voted", the highlight is removed from both
                            // statements.
                            this@VoteClickListener.holder.battleFirstStatement?.setBackgroundResource(0)
                            this@VoteClickListener.holder.battleSecondStatement?.setBackgroundResource(0)
                        }
                        // count arrives as a string and is parsed twice: as a Long for the
                        // formatted number and as an Int for choosing the label.
                        this@VoteClickListener.holder.battleVoteCount.text = String.format("%s", Helper.formatLongNumber(voteCount.toLong()))
                        // Only counts above 1 get the plural lbl_votes. A count of 1 or 0 gets the
                        // singular lbl_vote.
                        if (Integer.parseInt(voteCount) > 1) {
                            this@VoteClickListener.holder.battleVoteCountLabel.text = AppController.context?.resources?.getString(R.string.lbl_votes)
                        } else {
                            this@VoteClickListener.holder.battleVoteCountLabel.text = AppController.context?.resources?.getString(R.string.lbl_vote)
                        }
                    } catch (e: JSONException) {
                        // A malformed reply is only logged, and the views keep their post-click
                        // state with the overlays hidden.
                        e.printStackTrace()
                    }
                }
            })
            // The night border is used only when night mode is forced on with MODE_NIGHT_YES.
            // Follow-system and auto modes get the day border.
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                this.holder.battleSecondStatement?.setBackgroundResource(R.drawable.vote_highlight_border)
            } else {
                this.holder.battleSecondStatement?.setBackgroundResource(R.drawable.vote_highlight_border_night)
            }
        }
    }
}
