/*
 * Opens the results popup over backgroundOverlay only when totalMillis is exactly 0. Any other
 * value, including a negative one, shows a dialog saying the battle has not ended.
 */
package com.alrafen.sociabatt.adapter

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.alrafen.sociabatt.R

internal class ResultClickListener(private val holder: SingleBattlesAdapter.BattleViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {
        if (holder.outer.totalMillis == 0L) {
            holder.outer.showPopup(holder.outer.backgroundOverlay)
        } else {
            MaterialDialog.Builder(holder.outer.mContext)
                    .content(holder.outer.mContext.resources.getString(R.string.msg_battle_not_ended_result))
                    .positiveText(holder.outer.mContext.resources.getString(R.string.lbl_ok))
                    .onPositive(ResultDismissCallback)
                    .show()
        }
    }
}
