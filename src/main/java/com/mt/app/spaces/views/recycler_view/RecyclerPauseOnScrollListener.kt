/*
 * Pauses and resumes Picasso requests tagged with the given context as a RecyclerView changes
 * scroll state, so image loading can wait while the list moves. pauseOnScroll governs dragging and
 * pauseOnFling governs settling. Reaching idle always resumes. Both callbacks are then forwarded
 * to the optional externalListener.
 */
package com.mt.app.spaces.views.recycler_view

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso

class RecyclerPauseOnScrollListener @JvmOverloads constructor(
    private val mContext: Context,
    private val pauseOnScroll: Boolean,
    private val pauseOnFling: Boolean,
    private val externalListener: RecyclerView.OnScrollListener? = null
) : RecyclerView.OnScrollListener() {
    /**
     * A disabled flag resumes instead of leaving the previous state. This way, a fling that paused
     * loading is undone when a new drag starts with pauseOnScroll false.
     */
    override fun onScrollStateChanged(view: RecyclerView, scrollState: Int) {
        when (scrollState) {
            RecyclerView.SCROLL_STATE_IDLE -> Picasso.get().resumeTag(
                mContext
            )

            RecyclerView.SCROLL_STATE_DRAGGING -> if (pauseOnScroll) {
                Picasso.get().pauseTag(
                    mContext
                )
            } else {
                Picasso.get().resumeTag(
                    mContext
                )
            }

            RecyclerView.SCROLL_STATE_SETTLING -> if (pauseOnFling) {
                Picasso.get().pauseTag(
                    mContext
                )
            } else {
                Picasso.get().resumeTag(
                    mContext
                )
            }
        }
        // Forwarded after Picasso has been updated, so the external listener sees the new pause
        // state.
        if (externalListener != null) {
            externalListener.onScrollStateChanged(view, scrollState)
        }
    }

    /**
     * Only forwards. The Picasso state depends only on state changes, not on scroll distance.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (externalListener != null) {
            externalListener.onScrolled(recyclerView, dx, dy)
        }
    }
}
