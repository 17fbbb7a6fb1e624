/*
 * Plays end-of-battle particle effects with the Leonids library. Each effect builds two systems:
 * one emits from the top-right corner heading left, the other from the top-left corner heading
 * right, and both are pulled downward as they drift. The pair is kept in shared fields so
 * cancelBattleEndAnimation can stop it. Starting another effect replaces those references, so only
 * the latest pair can be cancelled.
 */
package com.alrafen.sociabatt.utilities

import android.app.Activity
import android.graphics.Point
import com.plattysoft.leonids.ParticleSystem
import com.alrafen.sociabatt.R

object AnimHelper {
    /**
     * Null until an effect first runs.
     */
    var particleSystemRight: ParticleSystem? = null
    var particleSystemLeft: ParticleSystem? = null

    fun winningBattleEndAnimation(activity: Activity) {

        val p = Point()
        // Screen width in pixels places the right-hand emitter at the top-right corner.
        activity.windowManager.defaultDisplay.getSize(p)
        val screenWidth: Int = p.x
        // Up to 80 particles, each living 10000 ms.
        particleSystemRight = ParticleSystem(activity, 80, R.drawable.confeti2, 10000)
        // Angle 180 sends particles leftwards, with speeds between 0 and 0.1.
        particleSystemRight!!.setSpeedModuleAndAngleRange(0f, 0.1f, 180, 180)
        particleSystemRight!!.setRotationSpeed(144f)
        // Acceleration at angle 90 points down the screen, so the particles fall.
        particleSystemRight!!.setAcceleration(0.000099f, 90)
        // Emits 12 particles per second for 5000 ms from (screenWidth, 0).
        particleSystemRight!!.emit(screenWidth, 0, 12, 5000)

        particleSystemLeft = ParticleSystem(activity, 80, R.drawable.confeti3, 10000)
        // Angle 0 mirrors the right side, sending particles rightwards.
        particleSystemLeft!!.setSpeedModuleAndAngleRange(0f, 0.1f, 0, 0)
        particleSystemLeft!!.setRotationSpeed(144f)
        particleSystemLeft!!.setAcceleration(0.000099f, 90)
        particleSystemLeft!!.emit(0, 0, 12, 5000)

    }

    fun cancelBattleEndAnimation() {
        particleSystemRight?.cancel()
        particleSystemLeft?.cancel()


    }
    fun lostBattleEndAnimation(activity: Activity) {
        val p = Point()
        activity.windowManager.defaultDisplay.getSize(p)
        val screenWidth: Int = p.x
        // Same motion as the winning effect, but with 100 particles per side and other drawables.
        particleSystemRight = ParticleSystem(activity, 100, R.drawable.confeti4, 10000)
        particleSystemRight!!.setSpeedModuleAndAngleRange(0f, 0.1f, 180, 180)
        particleSystemRight!!.setRotationSpeed(144f)
        particleSystemRight!!.setAcceleration(0.000099f, 90)
        particleSystemRight!!.emit(screenWidth, 0, 12, 5000)

        particleSystemLeft = ParticleSystem(activity, 100, R.drawable.confeti5, 10000)
        particleSystemLeft!!.setSpeedModuleAndAngleRange(0f, 0.1f, 0, 0)
        particleSystemLeft!!.setRotationSpeed(144f)
        particleSystemLeft!!.setAcceleration(0.000099f, 90)
        particleSystemLeft!!.emit(0, 0, 12, 5000)

    }

    fun drawBattleEndAnimation(activity: Activity) {
        val p = Point()
        activity.windowManager.defaultDisplay.getSize(p)
        val screenWidth: Int = p.x
        particleSystemRight = ParticleSystem(activity, 80, R.drawable.star, 10000)
        particleSystemRight!!.setSpeedModuleAndAngleRange(0f, 0.1f, 180, 180)
        particleSystemRight!!.setRotationSpeed(144f)
        particleSystemRight!!.setAcceleration(0.000099f, 90)
        // A sparser, shorter burst than the other effects: 9 per second for 3000 ms.
        particleSystemRight!!.emit(screenWidth, 0, 9, 3000)

        particleSystemLeft = ParticleSystem(activity, 80, R.drawable.star, 10000)
        particleSystemLeft!!.setSpeedModuleAndAngleRange(0f, 0.1f, 0, 0)
        particleSystemLeft!!.setRotationSpeed(144f)
        particleSystemLeft!!.setAcceleration(0.000099f, 90)
        particleSystemLeft!!.emit(0, 0, 9, 3000)

    }
}
