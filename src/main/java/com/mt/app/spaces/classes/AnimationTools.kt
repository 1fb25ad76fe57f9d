/*
 * Slides views in from below or out downward over 250 ms, and fades them with alpha animations,
 * each with an optional callback. The slide-in makes the view visible before it starts. The
 * slide-out and vanish change the view's real visibility or alpha only when the animation ends,
 * because these view animations move or fade the drawing without keeping the result.
 */
package com.mt.app.spaces.classes

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.mt.app.spaces.classes.base.Command

object AnimationTools {

    fun applyInAnimation(view: View, onStart: Command? = null){
        // Starts one full view height below its place (relative-to-self Y of 1) and ends at its
        // laid-out position, with X fixed.
        val tranAn = TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.ABSOLUTE, 0f)
        tranAn.duration = 250
        tranAn.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
                onStart?.execute()
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

        })
        // The view is made visible before starting, or an INVISIBLE or GONE view would not be
        // drawn during the slide.
        view.visibility = View.VISIBLE
        view.startAnimation(tranAn)
    }

    /**
     * yValue is the end offset in view heights: 0.5 stops halfway down, and 1 moves the view fully
     * below its place.
     */
    fun applyOutAnimation(view: View, visibility: Int = View.INVISIBLE, onEnd: Command? = null, yValue: Float = 1f){
        val tranAn = TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_SELF, yValue)
        tranAn.duration = 250
        tranAn.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Visibility is set only at the end, so the view stays drawn while sliding out and
                // does not snap back once the translation is dropped.
                view.visibility = visibility
                onEnd?.execute()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

        })
        view.startAnimation(tranAn)
    }

    /**
     * Returned unstarted for the caller to attach. It fades between 20% and full opacity,
     * reversing every 600 ms forever, so the caller must clear it to stop it.
     */
    fun blink(): Animation{
        return AlphaAnimation(0.2f, 1.0f).apply {
            duration = 600
            startOffset = 20
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        }
    }

    fun vanish(view: View, onEnd: (() -> Unit)? = null) {
        AlphaAnimation(1f, 0f).apply {
            duration = 2000
            setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // Sets the real alpha to 0, so the view stays hidden once the animation's fade
                    // is no longer applied.
                    view.alpha = 0f
                    onEnd?.invoke()
                }

                override fun onAnimationStart(animation: Animation?) {
                }

            })
            view.startAnimation(this)
        }
    }
}
