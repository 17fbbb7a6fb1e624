/*
 * Casts a vote for the first statement of the single battle shown by the adapter, unless its
 * totalMillis is 0, which only shows a toast. It copies the battle's fields onto the adapter with
 * vote number 1 and mode "statement", hides the percentage views and sends the vote through
 * VolleyHelper.setVoting. It then highlights the first statement at once. The callback reads the
 * reply's "vote" object. On case "voted" it shows both percentages and pushes a notification to
 * the owner; otherwise it clears the highlight. Either way it updates the vote count and its
 * label.
 */
package com.alrafen.sociabatt.adapter

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import com.alrafen.sociabatt.interfaceHandler.VolleyCallback
import com.alrafen.sociabatt.utilities.Helper
import com.alrafen.sociabatt.utilities.NotificationHelper
import com.alrafen.sociabatt.utilities.VolleyHelper
import org.json.JSONException
import org.json.JSONObject

class StatementClickListener(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Exactly 0 blocks the vote and shows the cannot-pick toast; any other value, negative
        // included, lets it through.
        if (holder.adapter.totalMillis != 0L) {
            Helper.playSoundFile(R.raw.sound)
            val battle = holder.adapter.battle
            holder.adapter.battleId1 = battle!!.battleId
            holder.adapter.battleUserId = battle.userId
            // String concatenation turns a null name into the text "null" rather than failing.
            holder.adapter.battleTitle1 = "" + battle.name
            holder.adapter.modeType = "statement"
            holder.adapter.voteNumber = 1
            // isVoted starts from the battle's voteStatus and is sent with the request; the
            // callback then sets 0 after a "voted" reply and 1 otherwise.
            holder.adapter.isVoted = battle.voteStatus

            holder.battleFirstStatement?.setBackgroundResource(0)
            holder.battleSecondStatement?.setBackgroundResource(0)

            // The percentages stay hidden unless a reply with case "voted" shows them again.
            holder.battleStatementFirstPercentage?.visibility = View.GONE
            holder.battleStatementFirstPercentageOverlay?.visibility = View.GONE
            holder.battleStatementSecondPercentage?.visibility = View.GONE
            holder.battleStatementSecondPercentageOverlay?.visibility = View.GONE
            VolleyHelper.setVoting(holder.adapter.mContext, holder.adapter.isVoted, "" + holder.adapter.session.userId, "" + holder.adapter.battleId1, "" + holder.adapter.battleUserId, holder.adapter.battleTitle1, "" + holder.adapter.voteNumber, holder.adapter.modeType!!, object : VolleyCallback {
                override fun onSuccess(result: String) {
                    try {
                        val voteObject = JSONObject(result).getJSONObject("vote")
                        val count = voteObject.getString("count")
                        val userVoting = voteObject.getString("case")
                        battle.takeVote(voteObject, 1)

                        // Any case other than "voted" takes the else branch and clears both
                        // highlights.
                        if (userVoting == "voted") {
                            holder.adapter.isVoted = 0

                            holder.battleStatementFirstPercentageOverlay?.visibility = View.VISIBLE
                            holder.battleStatementFirstPercentage?.visibility = View.VISIBLE
                            holder.battleStatementFirstPercentage?.text = String.format("%s%%", voteObject.getString("voteSideOnePerc"))
                            holder.battleStatementSecondPercentageOverlay?.visibility = View.VISIBLE
                            holder.battleStatementSecondPercentage?.visibility = View.VISIBLE
                            holder.battleStatementSecondPercentage?.text = String.format("%s%%", voteObject.getString("voteSideTwoPerc"))

                            // setPadding takes raw pixels, so 20 and 90 do not scale with screen
                            // density.
                            holder.battleFirstStatement?.setPadding(0, 20, 0, 90)
                            holder.battleSecondStatement?.setPadding(0, 20, 0, 90)

                            val title = AppController.context?.resources?.getString(R.string.app_name)
                            val recipientId = voteObject.getString("owner_id")
                            val message = holder.adapter.session.fullName + " " + AppController.context?.resources?.getString(R.string.lbl_voted_battle) + " " + holder.adapter.battleTitle1
                            // A bare list of JSON members without braces; with battleId1 42 it
                            // reads "activity": "vote_on_battle","itemId": "42".
                            val extraData = "\"activity\": \"vote_on_battle\",\"itemId\": \"" + holder.adapter.battleId1 + "\""
                            val image = Helper.getCurrentUserImageProfilePath(holder.adapter.session)

                            // title is null when AppController.context or its resources are null,
                            // and then no notification is sent.
                            if (title != null) {
                                NotificationHelper.sendPushNotification(recipientId, title, message, "vote", "vote" + holder.adapter.battleId1, image, extraData, 1)
                            }
                        } else {
                            holder.adapter.isVoted = 1
                            holder.battleFirstStatement?.setBackgroundResource(0)
                            holder.battleSecondStatement?.setBackgroundResource(0)
                        }

                        holder.battleVoteCount.text = java.lang.String.format("%s", Helper.formatLongNumber(java.lang.Long.parseLong(count)))
                        // A count of 0 or 1 shows the singular label; 2 and up show the plural
                        // one.
                        if (count.toInt() > 1) {
                            holder.battleVoteCountLabel.setText(AppController.context?.resources?.getString(R.string.lbl_votes))
                        } else {
                            holder.battleVoteCountLabel.setText(AppController.context?.resources?.getString(R.string.lbl_vote))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            })

            // These lines run right after setVoting is called, not in the callback, so the first
            // statement is highlighted before the reply is handled, and a non-"voted" reply clears
            // it again.
            holder.battleFirstStatement?.setBackgroundResource(0)
            holder.battleSecondStatement?.setBackgroundResource(0)
            // highlight the picked statement, with a separate border for night mode
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                holder.battleFirstStatement?.setBackgroundResource(R.drawable.vote_highlight_border)
            } else {
                holder.battleFirstStatement?.setBackgroundResource(R.drawable.vote_highlight_border_night)
            }
        } else {
            Helper.showToast(holder.adapter.mContext, holder.adapter.mContext.resources.getString(R.string.msg_cant_pick), Toast.LENGTH_SHORT)
        }

    }
}
