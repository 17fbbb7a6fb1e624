/*
 * Counts down a statement row's remaining battle time, writing hh:mm:ss into the holder's timer
 * label on every tick and the finished label when it ends.
 */
package com.alrafen.sociabatt.adapter

import android.os.CountDownTimer
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import java.util.concurrent.TimeUnit

class BattleStatementTimer(private val outer: BattlesListAdapter, private val battleStatementHolder: BattlesListAdapter.BattleStatementViewHolder, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millis: Long) {
        // Minutes and seconds are remainders, and the conversions truncate, so 59,999 ms yields
        // 00:00:59; hours are not capped, so 90,000,000 ms reads 25:00:00.
        val hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))

        this.battleStatementHolder.timer.text = hms
    }

    override fun onFinish() {
        this.battleStatementHolder.timer.text = AppController.context?.resources?.getString(R.string.lbl_time_finished)
    }
}
