/*
 * Shows a countdown on a TextView: each tick rewrites it as zero-padded hours, minutes and
 * seconds, and the finish (or a tick with no time left) replaces it with the finished label from
 * app resources.
 */
package com.alrafen.sociabatt.utilities

import android.os.CountDownTimer
import android.widget.TextView
import com.alrafen.sociabatt.R
import com.alrafen.sociabatt.app.AppController
import java.util.concurrent.TimeUnit

class CountdownTimer : CountDownTimer {
    var timer: TextView
    var totaltime: Long

    constructor(timer: TextView, totaltime: Long, millisInFuture: Long, countDownInterval: Long) : super(millisInFuture, countDownInterval) {
        this.timer = timer
        this.totaltime = totaltime
    }


    override fun onTick(millisUntilFinished: Long) {
        if (millisUntilFinished > 0) {
            val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
            // Minutes and seconds subtract the whole larger units already counted, e.g. 3,725,000
            // ms gives 1 h, 62-60=2 min and 3725-3720=5 s, shown as 01:02:05; hours are not
            // capped, so 25 h shows as 25:00:00.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))
            val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
            val countdown = String.format("%02d:%02d:%02d",
                    hours,
                    minutes,
                    seconds)
            timer.setText(countdown)
        } else timer.setText(AppController.context?.getResources()?.getString(R.string.lbl_time_finished));
    }

    override fun onFinish() {
        timer.setText(AppController.context?.getResources()?.getString(R.string.lbl_time_finished))
    }
}
