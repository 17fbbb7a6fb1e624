package com.alrafen.sociabatt.adapter

import android.view.View
import com.alrafen.sociabatt.R
import org.json.JSONObject

/**
 * Vote through an image magnet of a feed row, the row twin of [FirstImageVoteListener]: the flow
 * of [RowVoteClick] on the row's images, and [voteNumber] is the side sent, 1 for the first image
 * (see [ImageSecondMagnetClick] for the second).
 */
internal class ImageFirstMagnetClick(private val holder: BattlesListAdapter.BattleImageViewHolder, voteNumber: Int = 1) : RowVoteClick(holder.adapter, voteNumber, "image") {

    override val battlesVoteCount get() = holder.battlesVoteCount
    override val lblBattlesVoteCount get() = holder.lblBattlesVoteCount

    // Both backgrounds are cleared so that only the image picked ends up highlighted.
    override fun clearSides() {
        holder.firstImage.setBackgroundResource(0)
        holder.secondImage.setBackgroundResource(0)
    }

    override fun showVoted(voteObject: JSONObject) {
        holder.imageFirstPercentageOverlay.visibility = View.VISIBLE
        holder.imageFirstPercentage.visibility = View.VISIBLE
        holder.imageFirstPercentage.text = String.format("%s%%", voteObject.getString("voteSideOnePerc"))
        holder.imageSecondPercentageOverlay.visibility = View.VISIBLE
        holder.imageSecondPercentage.visibility = View.VISIBLE
        holder.imageSecondPercentage.text = String.format("%s%%", voteObject.getString("voteSideTwoPerc"))
    }

    override fun clearPicked() {
        holder.firstImage.setBackgroundResource(0)
        holder.secondImage.setBackgroundResource(0)
        holder.firstImage.setPadding(0, 0, 0, 0)
        holder.secondImage.setPadding(0, 0, 0, 0)
    }

    // The picked image is framed at once; the padding lets the background show around it.
    override fun highlightPicked() {
        val picked = if (voteNumber == 1) holder.firstImage else holder.secondImage
        picked.setBackgroundResource(R.color.main_green)
        picked.setPadding(10, 10, 10, 10)
    }
}
