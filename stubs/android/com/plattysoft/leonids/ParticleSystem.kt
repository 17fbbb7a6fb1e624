// Stand-in for the particle system library, which no registry serves here: a trivial confetti effect for the
// battle-end animation. emit() adds ImageViews of the drawable over the activity's content, each flying from
// the emitter point at a random speed and angle in the given ranges, pulled by the acceleration and turning
// at the rotation speed, until its time to live ends; cancel() stops emitting and removes them.
package com.plattysoft.leonids

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

class ParticleSystem(
    private val activity: Activity,
    private val maxParticles: Int,
    private val drawableResId: Int,
    private val timeToLive: Long
) {
    private var speedMin = 0f
    private var speedMax = 0f
    private var angleMin = 0
    private var angleMax = 0
    private var rotationSpeed = 0f
    private var acceleration = 0f
    private var accelerationAngle = 0

    private val handler = Handler(Looper.getMainLooper())
    private val animators = ArrayList<ValueAnimator>()
    private val views = ArrayList<ImageView>()
    private var emitted = 0

    fun setSpeedModuleAndAngleRange(speedMin: Float, speedMax: Float, minAngle: Int, maxAngle: Int): ParticleSystem {
        this.speedMin = speedMin
        this.speedMax = speedMax
        this.angleMin = minAngle
        this.angleMax = maxAngle
        return this
    }

    fun setRotationSpeed(rotationSpeed: Float): ParticleSystem {
        this.rotationSpeed = rotationSpeed
        return this
    }

    fun setAcceleration(acceleration: Float, angle: Int): ParticleSystem {
        this.acceleration = acceleration
        this.accelerationAngle = angle
        return this
    }

    /** Emits [particlesPerSecond] particles a second from (emitterX, emitterY) for [emittingTime] ms. */
    fun emit(emitterX: Int, emitterY: Int, particlesPerSecond: Int, emittingTime: Int) {
        if (particlesPerSecond <= 0) return
        val count = minOf(maxParticles.toLong(), particlesPerSecond.toLong() * emittingTime / 1000).toInt()
        val step = 1000L / particlesPerSecond
        for (i in 0 until count) {
            handler.postDelayed({ launch(emitterX.toFloat(), emitterY.toFloat()) }, i * step)
        }
    }

    fun cancel() {
        handler.removeCallbacksAndMessages(null)
        for (animator in ArrayList(animators)) animator.cancel()
        animators.clear()
        for (view in views) (view.parent as? ViewGroup)?.removeView(view)
        views.clear()
    }

    private fun launch(x0: Float, y0: Float) {
        val parent = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The cap counts every particle this instance ever launched and is never reset. The real
        // library reuses a pool of maxParticles once particles die, so it can emit more than that
        // in total.
        if (emitted >= maxParticles) return
        emitted++
        val view = ImageView(activity)
        view.setImageResource(drawableResId)
        parent.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        views.add(view)
        val speed = speedMin + Random.nextFloat() * (speedMax - speedMin)
        val angle = Math.toRadians((angleMin + Random.nextInt(angleMax - angleMin + 1)).toDouble())
        val vx = speed * cos(angle)
        val vy = speed * sin(angle)
        val accelerationRad = Math.toRadians(accelerationAngle.toDouble())
        val ax = acceleration * cos(accelerationRad)
        val ay = acceleration * sin(accelerationRad)
        val startRotation = Random.nextInt(360).toFloat()
        val animator = ValueAnimator.ofFloat(0f, timeToLive.toFloat())
        animator.duration = timeToLive
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener {
            val t = (it.animatedValue as Float).toDouble()
            view.translationX = (x0 + vx * t + ax * t * t / 2).toFloat()
            view.translationY = (y0 + vy * t + ay * t * t / 2).toFloat()
            view.rotation = startRotation + (rotationSpeed * t / 1000).toFloat()
            // Every particle fades to half opacity over its life. The real library changes alpha
            // only when a fade-out modifier such as setFadeOut is set.
            view.alpha = 1f - (t / timeToLive).toFloat() * 0.5f
        }
        animator.addListener(object : android.animation.AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                animators.remove(animator)
                views.remove(view)
                (view.parent as? ViewGroup)?.removeView(view)
            }
        })
        animators.add(animator)
        animator.start()
    }
}
