package com.mt.app.spaces.classes

import com.mt.app.spaces.SpacesApp
import org.json.JSONObject

/**
 * Counts behind the launcher badge, one per key (an unread dialog, a top counter event), for the
 * signed-in user. They are stored per user in the shared preferences, so a push received while
 * the app is closed adds to what was there. count is what the badge shows.
 */
class IconCountManager private constructor() {
    private var mUserId = 0
    private val mCounts = HashMap<String, Int>()

    init {
        setUserId(SpacesApp.getInstance().user?.userId ?: 0)
    }

    val count: Int
        @JvmName("count")
        @Synchronized get() = mCounts.values.sum()

    fun getCount(): Int = count

    @Synchronized
    fun incrCnt(key: String) {
        mCounts[key] = (mCounts[key] ?: 0) + 1
        save()
    }

    @Synchronized
    fun clearCnt(key: String) {
        if (mCounts.remove(key) != null) save()
    }

    /**
     * Opening the app shows what was new and cancels the notifications, so the badge starts again
     * from zero.
     */
    @Synchronized
    fun onAppResume() {
        mCounts.clear()
        save()
    }

    @Synchronized
    fun onLogin(userId: Int) {
        setUserId(userId)
    }

    @Synchronized
    fun onLogout() {
        mCounts.clear()
        save()
        mUserId = 0
    }

    /**
     * Loads the stored counts of the given user; every change was saved, so nothing is lost.
     */
    @Synchronized
    fun setUserId(userId: Int) {
        mUserId = userId
        mCounts.clear()
        val json = JSONObject(SpacesApp.getInstance().sharedPreferences.getString(PREF_KEY + userId, null) ?: "{}")
        for (key in json.keys()) {
            mCounts[key] = json.getInt(key)
        }
    }

    @Synchronized
    fun save() {
        SpacesApp.getInstance().sharedPreferences.edit()
            .putString(PREF_KEY + mUserId, JSONObject(mCounts as Map<*, *>).toString()).apply()
    }

    companion object {
        private const val PREF_KEY = "icon_count_"

        @get:JvmName("instance")
        val instance: IconCountManager by lazy { IconCountManager() }

        fun getInstance(): IconCountManager = instance
    }
}
