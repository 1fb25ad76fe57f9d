/*
 * Cleans up after a shared-element transition. When the transition ends or is cancelled, it
 * detaches itself from the activity's shared-element exit transition and clears the exit callback.
 * Start, pause and resume do nothing.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import android.transition.Transition
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import java.lang.ref.WeakReference

class ReenterTransitionListener(private val activityRef: WeakReference<AppCompatActivity>): Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition) {
    }

    private fun removeCallback() {
        // The activity is held weakly, so if it has already been collected, nothing is removed.
        activityRef.get()?.also { act ->
            act.window.sharedElementExitTransition.removeListener(this)
            // The cast gives null a concrete type, which picks the SharedElementCallback overload
            // of the setter.
            act.setExitSharedElementCallback(null as SharedElementCallback?)
        }
    }

    override fun onTransitionEnd(transition: Transition) {
        removeCallback()
    }

    override fun onTransitionCancel(transition: Transition) {
        removeCallback()
    }

    override fun onTransitionPause(transition: Transition) {
    }

    override fun onTransitionResume(transition: Transition) {
    }
}
