package com.alrafen.sociabatt.adapter

import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.alrafen.sociabatt.R
import org.json.JSONObject

/**
 * Vote for a statement of a feed row, the row twin of [StatementClickListener]: the flow of
 * [RowVoteClick] on the row's statements, and [voteNumber] is the side sent, 1 for the first
 * statement (see [StatementSecondClick] for the second).
 */
internal class StatementFirstClick(private val holder: BattlesListAdapter.BattleStatementViewHolder, voteNumber: Int = 1) : RowVoteClick(holder.adapter, voteNumber, "statement") {

    override val battlesVoteCount get() = holder.battlesVoteCount
    override val lblBattlesVoteCount get() = holder.lblBattlesVoteCount

    // Old highlights and percentages are cleared before the request.
    override fun clearSides() {
        holder.firstStatement.setBackgroundResource(0)
        holder.secondStatement.setBackgroundResource(0)
        holder.statementFirstPercentage.visibility = View.GONE
        holder.statementFirstPercentageOverlay.visibility = View.GONE
        holder.statementSecondPercentage.visibility = View.GONE
        holder.statementSecondPercentageOverlay.visibility = View.GONE
    }

    override fun showVoted(voteObject: JSONObject) {
        holder.statementFirstPercentageOverlay.visibility = View.VISIBLE
        holder.statementFirstPercentage.visibility = View.VISIBLE
        holder.statementFirstPercentage.text = String.format("%s%%", voteObject.getString("voteSideOnePerc"))
        holder.statementSecondPercentageOverlay.visibility = View.VISIBLE
        holder.statementSecondPercentage.visibility = View.VISIBLE
        holder.statementSecondPercentage.text = String.format("%s%%", voteObject.getString("voteSideTwoPerc"))
        holder.firstStatement.setPadding(0, 20, 0, 90)
        holder.secondStatement.setPadding(0, 20, 0, 90)
    }

    override fun clearPicked() {
        holder.firstStatement.setBackgroundResource(0)
        holder.secondStatement.setBackgroundResource(0)
    }

    // The picked statement is highlighted at once, with a separate border for night mode.
    override fun highlightPicked() {
        val picked = if (voteNumber == 1) holder.firstStatement else holder.secondStatement
        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
            picked.setBackgroundResource(R.drawable.vote_highlight_border)
        } else {
            picked.setBackgroundResource(R.drawable.vote_highlight_border_night)
        }
    }
}
