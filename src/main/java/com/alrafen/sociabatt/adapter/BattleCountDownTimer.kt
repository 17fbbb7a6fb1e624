/*
 * Counts down a battle's remaining time and writes it into the holder's timer view on each tick,
 * then a finished label when time runs out; the caller sets the total time and the tick interval.
 */
package com.alrafen.sociabatt.adapter

import android.os.CountDownTimer

import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController

import java.util.concurrent.TimeUnit

class BattleCountDownTimer(private val adapter: SingleBattlesAdapter, private val battleHolder: SingleBattlesAdapter.BattleViewHolder, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * Hours are not wrapped at 24, and minutes and seconds are the remainders: 3,725,000 ms gives
     * 1 h, 62-60=2 min and 3725-3720=5 s, so "01:02:05".
     */
    override fun onTick(milliseconds: Long) {
        // Remaining time as hh:mm:ss
        val timerRemaining = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds), TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)))
        battleHolder.battleTimer.text = timerRemaining
    }

    override fun onFinish() {
        battleHolder.battleTimer.text = AppController.context?.resources?.getString(R.string.lbl_time_finished)
    }
}
