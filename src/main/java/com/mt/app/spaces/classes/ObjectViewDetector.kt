/*
 * Batches tokens of viewed objects by kind and periodically sends them in one POST to the
 * "api/uobj" action "view". add can be called from any thread. After start, publish runs on the
 * Timer's thread every DELAY ms, with the first run DELAY after scheduling. The three lists are
 * shared between callers and that thread and are guarded by lock.
 */
package com.mt.app.spaces.classes

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class ObjectViewDetector {
    private val lock = Any()
    private val mPreviews: MutableList<String> = ArrayList()
    private val mLentaObjs: MutableList<String> = ArrayList()
    private val mDiaryRecords: MutableList<String> = ArrayList()
    private val timer = Timer()
    private var timerTask: TimerTask? = null
    private fun publish() {
        // Skips the request entirely when nothing is queued.
        if (mPreviews.isEmpty() && mLentaObjs.isEmpty() && mDiaryRecords.isEmpty()) return
        val params = ApiParams()
        // Each token becomes a repeated entry under its kind's key. Lists are cleared inside the
        // lock, so tokens added meanwhile go into the next batch.
        synchronized(lock) {
            if (mPreviews.isNotEmpty()) {
                for (s in mPreviews) params.put("toKens_preview", s)
                mPreviews.clear()
            }
            if (mLentaObjs.isNotEmpty()) {
                for (s in mLentaObjs) params.put("toKens_lenta", s)
                mLentaObjs.clear()
            }
            if (mDiaryRecords.isNotEmpty()) {
                for (s in mDiaryRecords) params.put("toKens_diary", s)
                mDiaryRecords.clear()
            }
        }
        params.put("CK", SpacesApp.instance.ck)
        // The response is ignored either way. Tokens were already cleared, so a failed send does
        // not resend them.
        ApiQuery.post(ApiQuery.getAction("api/uobj"), "view", params)
                .onSuccess { _: Int, _: JSONObject -> }
                .onFailure { _: Int, _: JSONObject? -> }
                .execute()
    }

    fun add(type: Int, token: String) {
        // A type other than the three TYPE values is silently dropped.
        synchronized(lock) { when (type) {
            TYPE.FILE_PREVIEW -> mPreviews.add(token)
            TYPE.LENTA -> mLentaObjs.add(token)
            TYPE.DIARY -> mDiaryRecords.add(token)
        } }
    }

    @Synchronized
    fun start() {
        val task = object : TimerTask() {
            override fun run() {
                publish()
            }
        }
        // Cancels the previous task first, so calling start twice does not double the send rate.
        timerTask?.cancel()
        timerTask = task
        timer.scheduleAtFixedRate(task, DELAY, DELAY)
    }

    @Synchronized
    fun stop() {
        if (timerTask != null) {
            timerTask!!.cancel()
            timer.purge()
        }
    }

    object TYPE {
        const val FILE_PREVIEW = 1
        const val LENTA = 2
        const val DIARY = 3
    }

    companion object {
        const val DELAY = 5000L
        /**
         * Created lazily on first access to instance.
         */
        private var sInstance: ObjectViewDetector? = null

        @JvmName("obtainInstance")
        fun getInstance() = instance
        val instance: ObjectViewDetector
            get() {
                if (sInstance == null) sInstance = ObjectViewDetector()
                return sInstance!!
            }
    }
}
