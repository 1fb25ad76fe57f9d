/*
 * Sets grid span sizes for the files adapter by view type: the listed types fill one span each,
 * and every other item spans TILE_CNT_ON_LINE.
 */
package com.mt.app.spaces.activities.shared_zone.fragments

import androidx.recyclerview.widget.GridLayoutManager

class TileSpanLookup(private val adapter: SharedZoneFilesFragment.FilesAdapter): GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val itemType = adapter.getItemViewType(position)
        // item types 7 and 25 take a single span
        return if (listOf(7, 25).contains(itemType))
            1
        else
            SharedZoneFilesFragment.TILE_CNT_ON_LINE
    }
}
