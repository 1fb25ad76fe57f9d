package com.mt.app.spaces.classes

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists are filled from background loads, so a layout pass can meet an adapter that changed
 * without notice. The "inconsistency detected" exception of that pass is logged instead of
 * crashing the app; the next pass lays the list out again.
 */
class WrapContentLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("ERROR", "LAYOUT CHILDREN $e")
        }
    }
}
