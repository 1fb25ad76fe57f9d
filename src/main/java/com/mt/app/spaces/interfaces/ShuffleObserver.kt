package com.mt.app.spaces.interfaces

/**
 * Told by AudioCenter after the playlist was shuffled.
 */
interface ShuffleObserver {
    fun onShuffle()
}
