/*
 * Sends a chosen location type, along with the fragment's current list type, to the hosting
 * SharedZoneActivity; in any other context the call does nothing.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import android.content.Context
import com.mt.app.spaces.activities.SharedZoneActivity

class LocationSelectListener(private val context: Context, private val fragment: SharedZoneFilesFragment): (Int) -> Unit{
    override fun invoke(locationType: Int) {
        (context as? SharedZoneActivity)?.changeWithList(
            fragment.listType,
            locationType
        )
    }
}
