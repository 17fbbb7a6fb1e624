/*
 * Shows a battle's remaining time on an image row as hh:mm:ss on each tick, then the finished
 * label once the countdown ends.
 */
package com.alrafen.sociabatt.adapter

import android.os.CountDownTimer
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import java.util.concurrent.TimeUnit

class BattleImageTimer(private val outer: BattlesListAdapter, private val battleImageHolder: BattlesListAdapter.BattleImageViewHolder, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millis: Long) {
        // Each field subtracts the larger units already shown: 3,725,000 ms gives 1 h, 62 − 60 = 2
        // min and 3725 − 3720 = 5 s, so 01:02:05; hours never wrap at 24.
        val hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)))
        this.battleImageHolder.timer.text = hms

    }

    override fun onFinish() {
        this.battleImageHolder.timer.text = AppController.context?.resources?.getString(R.string.lbl_time_finished)
    }
}
