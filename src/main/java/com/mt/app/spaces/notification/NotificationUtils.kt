/*
 * Central notification helpers for cancelling, and for choosing sound and vibration from user
 * preferences and a mute state. The mute state is read lazily from the app's shared preferences
 * and cached in memory. It is written back together with an observer broadcast. getSoundUri,
 * getVibro and playNotification all check it first, so an expired timed mute is cleared on the
 * next such call.
 */
package com.mt.app.spaces.notification

import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.utils.AudioServiceGetter
import java.util.Date

object NotificationUtils {
    private var manager: NotificationManager? = null
    /**
     * -3 (MUTE_UNDEF) means not yet loaded; getMuteState replaces it with the stored value, or
     * with MUTE_OFF when nothing is stored.
     */
    private var mMuteState  = -3
    @JvmStatic
    fun cancel() {
        val manager = getManager()
        manager?.cancelAll()
        AudioServiceGetter.get()?.onAppEnter()
    }

    private fun getManager(): NotificationManager? {
        if (manager == null) {
            manager = SpacesApp.instance.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return manager
    }

    private fun getMuteState(): Int {
        if (mMuteState == -3) {
            mMuteState = SpacesApp.instance.getSharedPreferences(Const.SHARED_PREFERENCES_NAME, 0).getInt(
                KEY_MUTE, MUTE_OFF
            )
        }
        return mMuteState
    }

    private fun isMuted(): Boolean {
        val mute = getMuteState()
        if (mute == MUTE_OFF) {
            return false
        }
        if (mute == MUTE_ON) {
            return true
        }
        // Any other value is the time in epoch seconds until which sound stays muted
        val curSeconds = Date().time
        // toLong() before multiplying avoids Int overflow: any stored value above 2147483 would
        // overflow if it were multiplied by 1000 as an Int.
        return if (mute.toLong() * 1000 > curSeconds) {
            true
        } else {
            // An expired deadline is cleared, persisted and announced like any other mute change.
            setMuteState(MUTE_OFF)
            false
        }
    }

    private fun setMuteState(mute: Int) {
        mMuteState = mute
        SpacesApp.instance.getSharedPreferences(Const.SHARED_PREFERENCES_NAME, 0).edit()
                .putInt(KEY_MUTE, mute).apply()
        // Observers receive ACTION_MUTE_CHANGED after every mute change.
        Observation.getInstance().post(Observation.ACTION_MUTE_CHANGED)
    }

    fun cancel(tag: String?, id: Int) {
        val manager = getManager()
        manager?.cancel(tag, id)
    }

    /**
     * Returns null while muted; otherwise returns the ringtone chosen in settings, or the system
     * default notification sound when none is stored.
     */
    fun getSoundUri(): Uri? {
        if (isMuted()) {
            return null
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(SpacesApp.instance)
        return Uri.parse(
                prefs.getString(
                        SpacesApp.s(R.string.key_notifications_ringtone),
                        Settings.System.DEFAULT_NOTIFICATION_URI.toString()
                )
        )
    }

    /**
     * An empty pattern means no vibration; it is returned when muted or when the vibration
     * preference is off (the default is on).
     */
    fun getVibro(): LongArray {
        if (isMuted()) {
            return longArrayOf()
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(SpacesApp.instance)
        return if (prefs.getBoolean(
                        SpacesApp.s(R.string.key_notifications_vibro),
                        true
                )
        ) longArrayOf(100, 100, 100, 100, 100, 100, 100, 100) else longArrayOf()
    }

    /**
     * Plays nothing when the notifySound preference is off or while muted, since getSoundUri then
     * returns null.
     */
    fun playNotification() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(SpacesApp.instance)
        if (prefs.getBoolean("notifySound", true)) {
            val uri = getSoundUri() ?: return
            val ringtone = RingtoneManager.getRingtone(SpacesApp.instance.applicationContext, uri)
            ringtone?.play()
        }
    }

    const val TAG_SYNC = "sync"
    const val KEY_MUTE = "mute"
    const val MUTE_UNDEF = -3
    const val MUTE_ON = -2
    const val MUTE_OFF = -1
    const val LIGHT_OFF = 250
    const val LIGHT_ON = 250

}
