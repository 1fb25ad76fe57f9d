/*
 * Switches the fragment's list to the sub-sort type of the selected tab and restarts loading with
 * a new controller; reselect and unselect do nothing.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import com.google.android.material.tabs.TabLayout
import com.mt.app.spaces.controllers.SharedZoneController

class SubSortTabListener(private val fragment: SharedZoneFilesFragment, private val adapter: SharedZoneFilesFragment.FilesAdapter): TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        val currentPosition =
            tab.position

        // The old controller is destroyed before a new one replaces it.
        fragment.mController?.destroy()

        // tab.position indexes subSortTypes; for example, position 2 picks subSortTypes[2].
        // listType is set before getInitParam runs.
        fragment.listType = adapter.subSortTypes[currentPosition]
        adapter.firstLoaded = true

        fragment.mController = SharedZoneController(
            fragment.mAdapter!!,
            fragment.getInitParam()
        ).also {
            it.loadData()
        }
    }
}
