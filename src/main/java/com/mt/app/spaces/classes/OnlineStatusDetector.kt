/*
 * Polls the server every 15 seconds, on a background HandlerThread, for the online status of
 * tracked users, and pushes the results to tracked models and to registered listeners. Models are
 * held weakly in mList. addContact and addIds post onto the handler thread, which adds them and
 * queues a CHECK. CHECK sends one request, and its callback reaches onLoaded, which applies the
 * results and schedules the next CHECK. start must run before any add call, because the handler is
 * null until then; stop clears pending work and nulls the handler, which ends the polling chain.
 */
package com.mt.app.spaces.classes

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import android.util.SparseArray
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.interfaces.IOnlineDetectorModel
import java.lang.ref.WeakReference

object OnlineStatusDetector {

    /**
     * Bounds how many user ids the CHECK loop collects for one request; the bound is checked
     * before each id is added.
     */
    private const val LIMIT = 100
    private const val DELAY: Long = 15 * 1000L //15 seconds

    const val CHECK = 0

    const val TAG = "OnlineStatusDetector"

    @JvmStatic
    private val mList = SetList<WeakReference<IOnlineDetectorModel>>()
    private var mHandlerThread: HandlerThread? = null
    private var mOnlineDetectorHandler: OnlineDetectorHandler? = null
    private val mMainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    @Volatile
    private var mListeners: MutableList<((SparseArray<OnlineLT>) -> Unit)> = ArrayList()

    @JvmOverloads
    fun addContact(contact: IOnlineDetectorModel, refresh: Boolean = true) {
        // With no handler (before start or after stop) the contact is silently dropped; posting to
        // the handler serializes the add with CHECK handling.
        mOnlineDetectorHandler?.post {
            synchronized(mList) {
                mList.add(WeakReference(contact))
                clearBroken(mList)
            }
            // A CHECK is only queued if none is pending, so adding many contacts does not cause
            // extra requests; a delayed CHECK counts as pending, so new contacts wait for that
            // cycle.
            if (mOnlineDetectorHandler?.hasMessages(CHECK) == false)
                mOnlineDetectorHandler?.sendEmptyMessage(CHECK)
        }
    }

    fun addListener(listener: (SparseArray<OnlineLT>) -> Unit) {
        mListeners.add(listener)
    }

    @Suppress("UNCHECKED_CAST")
    @JvmOverloads
    fun addIds(collection: Collection<*>, refresh: Boolean = true) {
        mOnlineDetectorHandler?.post {
            synchronized(mList) {
                // Items that are not IOnlineDetectorModel are skipped without error.
                collection.toTypedArray().forEach { item ->
                    if (item is IOnlineDetectorModel)
                        mList.add(WeakReference(item))
                }
                clearBroken(mList)
            }
            if (mOnlineDetectorHandler?.hasMessages(CHECK) == false)
                mOnlineDetectorHandler?.sendEmptyMessage(CHECK)
        }
    }

    /**
     * Removes null references, models already collected, and models whose userId is 0 or negative,
     * since those cannot be queried; a null list is ignored.
     */
    private fun clearBroken(list: SetList<WeakReference<IOnlineDetectorModel>>?) {
        list ?: return
        if (list.isNotEmpty()) {
            synchronized(list) {
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    if (item == null) {
                        iterator.remove()
                        continue
                    }
                    val obj = item.get()
                    if (obj == null) {
                        iterator.remove()
                        continue
                    }
                    if (obj.userId <= 0)
                        iterator.remove()
                }
            }
        }
    }

    /**
     * True while a CHECK is queued, including the delayed one between polls; false while a request
     * is in flight.
     */
    fun isActive() = mOnlineDetectorHandler?.hasMessages(CHECK) == true

    fun removeListener(listener: (SparseArray<OnlineLT>) -> Unit) {
        mListeners.remove(listener)
    }

    fun start() {
        Log.d(TAG, "start")
        mHandlerThread = createThread()
        mOnlineDetectorHandler = OnlineDetectorHandler(mHandlerThread!!.looper)
        // The first poll is sent only if there are already tracked entries; otherwise the first
        // add triggers it.
        if (mOnlineDetectorHandler?.hasMessages(CHECK) == false && mList.isNotEmpty())
            mOnlineDetectorHandler?.sendEmptyMessage(CHECK)
    }

    @Synchronized
    fun stop() {
        Log.d(TAG, "stop")
        mOnlineDetectorHandler?.also {
            it.removeCallbacksAndMessages(null)
            // Nulling the handler makes the reschedule in onLoaded a no-op, so a response arriving
            // after stop does not restart polling.
            mOnlineDetectorHandler = null
        }
        mHandlerThread?.also {
            mHandlerThread = null
            synchronized(it) {
                it.quit()
                it.interrupt()
            }
        }
    }

    private fun createThread(): HandlerThread {
        val thread = HandlerThread("OnlineStatusDetectorThread")
        thread.start()
        return thread
    }

    private class OnlineDetectorHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(m: Message) {
            when (m.what) {
                CHECK -> {
                    // Dropping any other queued CHECK keeps a single polling chain.
                    removeMessages(CHECK)
                    // With no listeners this returns without rescheduling, so polling pauses until
                    // a later add queues a CHECK.
                    if (mListeners.isEmpty()) return
                    val users = LinkedHashSet<String>()
                    synchronized(mList) {
                        clearBroken(mList)
                        // Walks from the end so the most recently added entries are sent first;
                        // the LinkedHashSet drops duplicate ids.
                        val iterator = mList.listIterator(mList.size)
                        while (iterator.hasPrevious() && users.size <= LIMIT) {
                            val item = iterator.previous().get()
                            if (item == null) {
                                iterator.remove()
                                continue
                            }
                            users.add(item.userId.toString())
                        }
                    }
                    val params = ApiParams()
                        .put("Beacon", 1)
                        .put("UsErs", users)
                        .put("Lt", 1)
                    ApiQuery.post(ApiQuery.getAction("api/users"), "isOnline", params)
                            .onSuccess { _, response ->
                                val result = SparseArray<OnlineLT>()
                                // The response's status object is keyed by user id string; each
                                // entry holds is_online, where 1 means online, and last_time.
                                val status = response.getJSONObject("status")
                                val iterator = status.keys()
                                while (iterator.hasNext()) {
                                    val id = iterator.next()
                                    val it = status.getJSONObject(id)
                                    result.append(id.toInt(), OnlineLT(it.getInt("is_online") == 1, it.getInt("last_time")))
                                }
                                onLoaded(result)
                            }.onFailure { _, _ ->
                                onLoaded(SparseArray())
                            }.execute()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST", "ControlFlowWithEmptyBody")
    internal fun onLoaded(onlines: SparseArray<OnlineLT>) {
        synchronized(mList) {
            clearBroken(mList)
            for (item in mList) {
                val obj = item.get() ?: continue
                onlines[obj.userId]?.also {
                    SpacesApp.runUI {
                        obj.setOnline(it.isOnline)
                        obj.setLastTime(it.lastTime)
                    }
                }
            }
        }
        synchronized(mListeners) {
            val iterator = mListeners.iterator()
            while (iterator.hasNext()) {
                val it = iterator.next()
                // Null entries are removed, and each listener is invoked on the main looper.
                it?.also { mMainHandler.post { it(onlines) } } ?: iterator.remove()
            }
        }
        // Schedules the next poll 15000 ms later, which keeps the cycle going.
        mOnlineDetectorHandler?.sendEmptyMessageDelayed(CHECK, DELAY)
    }

    /**
     * Holds one user's status, with lastTime kept as the int the server returned.
     */
    class OnlineLT(val isOnline: Boolean, val lastTime: Int)
}
