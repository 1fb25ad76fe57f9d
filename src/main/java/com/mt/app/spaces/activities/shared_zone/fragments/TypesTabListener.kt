/*
 * Switches the fragment's list to the type in currentTypes at the selected tab's position and
 * restarts loading with a new controller; reselect and unselect do nothing.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.controllers.SharedZoneController

class TypesTabListener(private val fragment: SharedZoneFilesFragment, private val currentTypes: List<Int>, private val adapter: SharedZoneFilesFragment.FilesAdapter): TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        val currentPosition =
            tab.position

        // The old controller is destroyed before it is replaced.
        fragment.mController?.destroy()

        // currentTypes needs an entry for each tab position; for example, position 1 selects
        // currentTypes[1].
        fragment.listType = currentTypes[currentPosition]
        adapter.firstLoaded = true

        // mAdapter must be non-null here or the !! throws; the new controller starts loading at
        // once.
        fragment.mController = SharedZoneController(
            fragment.mAdapter!!,
            fragment.getInitParam()
        ).also {
            it.loadData()
        }
    }
}
