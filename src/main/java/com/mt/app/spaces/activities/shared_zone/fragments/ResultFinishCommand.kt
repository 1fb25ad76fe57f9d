/*
 * A command that sets the fragment's activity result to RESULT_OK and then finishes that activity.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import android.app.Activity
import com.mt.app.spaces.classes.base.Command

class ResultFinishCommand(private val fragment: SharedZoneFilesFragment) : Command() {
    override fun execute() {
        // requireActivity throws when the fragment is detached, so without an activity the command
        // does nothing.
        if (fragment.activity != null) {
            fragment.requireActivity().setResult(Activity.RESULT_OK)
            fragment.requireActivity().finish()
        }
    }
}
