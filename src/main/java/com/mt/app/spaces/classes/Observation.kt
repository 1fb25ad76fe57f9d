/*
 * Dispatches events keyed by an integer action id to listeners registered for that id. Listeners
 * are held through WeakEqReference, so registering does not keep them alive. post calls each live
 * listener synchronously on the posting thread while holding the lock on mListenersMap. While any
 * post runs, adds and removes are queued and applied only when the outermost post finishes, so the
 * lists being iterated are not changed mid-loop. A listener may post again from inside onAction,
 * because the lock is re-entrant on the same thread.
 */
package com.mt.app.spaces.classes

import android.util.SparseArray
import java.util.ArrayList

class Observation {
    /**
     * Maps action id to its listener list. Lookups wrap the listener in a fresh WeakEqReference,
     * so contains and remove depend on that class's equality between wrappers of the same
     * listener.
     */
    private val mListenersMap = SparseArray<ArrayList<WeakEqReference<OnActionListener>>>()
    private val mAddQueue = SparseArray<ArrayList<WeakEqReference<OnActionListener>>>()
    private val mRemoveQueue = SparseArray<ArrayList<WeakEqReference<OnActionListener>>>()
    /**
     * True for the whole duration of a post, including nested posts made from inside a listener.
     */
    private var mBroadcasting = false
    interface OnActionListener {
        fun onAction(id: Int, vararg args: Any?)
    }

    fun addListener(listener: OnActionListener, id: Int) {
        synchronized(mListenersMap) {
            // A listener added during a broadcast gets no events until the outermost post has
            // ended and flushed the add queue.
            if (!mBroadcasting) push(mListenersMap, id, listener) else push(mAddQueue, id, listener)
        }
    }

    fun clear() {
        // Only the main map is cleared. The add and remove queues are left as they are.
        synchronized(mListenersMap) { mListenersMap.clear() }
    }

    fun post(id: Int, vararg args: Any?) {
        synchronized(mListenersMap) {
            // Tells the outermost post apart from nested ones. For example, if a listener for id 1
            // posts id 2, the inner call sees true and skips pruning and flushing. It then
            // restores true, and only the outer call flushes the queues.
            val wasBroadcasting = mBroadcasting
            mBroadcasting = true
            val dataArrayRef = mListenersMap[id]
            if (dataArrayRef != null) {
                val refsIter = dataArrayRef.iterator()
                while (refsIter.hasNext()) {
                    val listener = refsIter.next().get()
                    // Listeners already collected are pruned only by the outermost post. A nested
                    // post on the same id would otherwise remove from the list the outer iterator
                    // is still walking.
                    if (listener != null) listener.onAction(id, *args) else if (!wasBroadcasting) refsIter.remove()
                }
            }
            mBroadcasting = wasBroadcasting
            if (wasBroadcasting) return
            // Queued adds are applied before queued removes, so a listener added and then removed
            // during one broadcast ends up removed.
            if (mAddQueue.size() > 0) {
                for ((key, value) in Toolkit.iterateSparseArray(mAddQueue)) for (listener in value) if (listener != null) push(mListenersMap, key, listener)
                mAddQueue.clear()
            }
            if (mRemoveQueue.size() > 0) {
                for ((key, value) in Toolkit.iterateSparseArray(mRemoveQueue)) for (listener in value) if (listener != null) remove(mListenersMap, key, listener)
                mRemoveQueue.clear()
            }
        }
    }

    fun removeListener(listener: OnActionListener) {
        synchronized(mListenersMap) {
            val listenerRef = WeakEqReference(listener)
            // Outside a broadcast, the listener is removed from every id, and lists left empty are
            // dropped from the map.
            if (!mBroadcasting) {
                // убираем слушателя из всех списков и выбрасываем опустевшие
                val iterator = Toolkit.iterateSparseArray(mListenersMap).iterator()
                while (iterator.hasNext()) {
                    val value = iterator.next().value
                    value.remove(listenerRef)
                    if (value.isEmpty()) iterator.remove()
                }
            } else {
                // During a broadcast, a removal is queued for each id whose list currently holds
                // the listener. It takes effect after the outermost post.
                for ((key, value) in Toolkit.iterateSparseArray(mListenersMap)) {
                    if (value.contains(listenerRef)) push(mRemoveQueue, key, listener)
                }
            }
        }
    }

    fun removeListener(listener: OnActionListener, id: Int) {
        synchronized(mListenersMap) {
            if (!mBroadcasting) remove(mListenersMap, id, listener) else push(mRemoveQueue, id, listener)
        }
    }

    private fun push(arr: SparseArray<ArrayList<WeakEqReference<OnActionListener>>>, id: Int, listener: OnActionListener) {
        push(arr, id, WeakEqReference(listener))
    }

    private fun push(arr: SparseArray<ArrayList<WeakEqReference<OnActionListener>>>, id: Int, listener: WeakEqReference<OnActionListener>) {
        var refs: ArrayList<WeakEqReference<OnActionListener>>? = arr[id]
        if (refs == null) {
            refs = ArrayList()
            arr.put(id, refs)
        }
        // Duplicates are ignored, so a listener registered twice for one id is called once per
        // post.
        if (!refs.contains(listener)) refs.add(listener)
    }

    private fun remove(arr: SparseArray<ArrayList<WeakEqReference<OnActionListener>>>, id: Int, listener: OnActionListener) {
        remove(arr, id, WeakEqReference(listener))
    }

    private fun remove(arr: SparseArray<ArrayList<WeakEqReference<OnActionListener>>>, id: Int, listener: WeakEqReference<OnActionListener>) {
        val refs: ArrayList<WeakEqReference<OnActionListener>>? = arr[id]
        if (refs == null || refs.isEmpty()) return
        refs.remove(listener)
        if (refs.isEmpty()) mListenersMap.remove(id)
    }

    companion object {
        /**
         * Shared instance used through getInstance. It is a var, so it can be replaced.
         */
        var instance = Observation()

        @JvmName("obtainInstance")
        fun getInstance() = instance
        const val ACTION_NEW_MESSAGE = 0
        const val ACTION_NEW_SELF_MESSAGE = 1
        const val ACTION_USER_BAN = 5
        const val ACTION_USER_UNBAN = 6
        const val ACTION_SYNC_SEEN = 8
        const val ACTION_TYPING = 9
        const val ACTION_IN_TYPING = 10
        const val ACTION_MAIL_CONTACT_TYPE_CHANGE = 11
        const val ACTION_SYNC_START = 13
        const val ACTION_SYNC_COMPLETE = 14
        const val ACTION_SYNC_PROGRESS = 15
        const val ACTION_MAIL_CONTACT_SWAP = 16
        const val ACTION_MUTE_CHANGED = 17
        const val ACTION_USER_CHANGED = 18
        const val ACTION_SYNC_SEEN_CHANGED = 21
        const val ACTION_TALK_LEAVE = 25
        const val ACTION_PLAY_MUSIC = 26
        const val ACTION_REPLY = 27
        const val TALK_TITLE_CHANGE = 28
        const val COMMENT_COUNT_CHANGE = 29
        const val KEYBOARD_SHOW = 30
        const val KEYBOARD_HIDE = 31
        const val ACTION_LIKE = 32
        const val ACTION_DISLIKE = 33
        const val ACTION_DELETE_LIKE = 34
        const val ACTION_DELETE_DISLIKE = 35
        const val ADD_COMMENT = 36
        const val DELETE_COMMENT = 37
        const val SUB_COMMENT_COUNT_CHANGE = 38
        const val FILE_BY_LINK_ANSWER = 39
        const val ADS_OFF = 40
        const val MAIL_CONTACT_READ = 41
    }
}
