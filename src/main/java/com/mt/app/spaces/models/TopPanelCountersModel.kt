/*
 * Keeps the three top-panel counters and the panel's two colors, mirrors them in the "_" shared
 * preferences file, and pushes them to an ActionBarFragment. Values are loaded from preferences
 * when the model is built or when fillFromPref is called. They are refreshed by update through
 * api/common getTopCounts and zeroed by the reset overloads. setCount is the single write path for
 * counters, storing each one in memory and under the key top_count:<type>. Two flags, mUpdating
 * and mResetting, decide whether a late request reply may still change the counters.
 */
package com.mt.app.spaces.models

import android.content.Context
import android.os.Parcelable

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.fragments.ActionBarFragment
import com.mt.app.spaces.fragments.MenuFragment
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONObject

class TopPanelCountersModel : BaseModel() {
    /**
     * Indexed directly by the TYPE values 1 to 3. getMemTopCounts builds it with four entries, so
     * index 0 is never used.
     */
    private val mTopCounts: ArrayList<Int>
    var color: String? = null
        private set
    var focusColor: String? = null
        private set

    /**
     * A mail reset sets mResetting and update clears it. mUpdating is cleared once an update reply
     * has been applied, so a second reply arriving after that is dropped.
     */
    private var mResetting: Boolean = false
    private var mUpdating: Boolean = false

    object TYPE {
        const val JOURNAL = 1
        const val LENTA = 2
        const val MAIL = 3
    }

    init {
        mTopCounts = getMemTopCounts()
        color = memColor
        focusColor = memFocusColor
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    fun fillActionBar(actionBar: ActionBarFragment) {
        actionBar.setCount(TYPE.JOURNAL, getCount(TYPE.JOURNAL))
        actionBar.setCount(TYPE.MAIL, getCount(TYPE.MAIL))
        actionBar.setCount(TYPE.LENTA, getCount(TYPE.LENTA))

        // The counts are set on the calling thread, while the colors are applied through
        // SpacesApp.runUI.
        SpacesApp.runUI(Runnable {
            actionBar.setColor(color, focusColor)
        })
    }

    fun fillFromPref() {
        color = memColor
        focusColor = memFocusColor
        fillMemTopCounts(mTopCounts)
    }

    /**
     * type must be a TYPE value; for example, MAIL reads index 3.
     */
    fun getCount(type: Int): Int {
        return mTopCounts[type]
    }

    /**
     * The counters are zeroed and stored through setCount, but the standard colors go only to the
     * fields. The stored color keys keep their values until an update succeeds.
     */
    fun reset() {
        setCount(TYPE.JOURNAL, 0)
        setCount(TYPE.LENTA, 0)
        setCount(TYPE.MAIL, 0)
        color = STANDARD_COLOR
        focusColor = STANDARD_FOCUS_COLOR
    }

    /**
     * Only MAIL is reset on the server; other types do nothing. The reply zeroes the count only if
     * no update call has cleared mResetting in the meantime, so an update's fresher server counts
     * are not overwritten with 0.
     */
    fun reset(type: Int, actionBar: ActionBarFragment) {
        if (type == TYPE.MAIL) {
            mResetting = true
            ApiQuery.post(
                ApiQuery.getAction("api/mail"),
                "resetMailEventsCnt",
                ApiParams()
            )

                .onSuccess { code: Int, response: JSONObject? ->
                    if (mResetting) {
                        setCount(TYPE.MAIL, 0)
                        actionBar.setCount(TYPE.MAIL, 0)
                        mResetting = false
                    }
                }
                .onFailure { code: Int, error: JSONObject? -> }
                .execute()
        }
    }

    fun reset(actionBar: ActionBarFragment) {
        reset()
        fillActionBar(actionBar)
    }

    fun setCount(section: Int, count: Int) {
        mTopCounts[section] = count
        // The key is TOP_COUNT_PREFIX, a colon and the section, for example top_count:3 for MAIL.
        // fillMemTopCounts reads the same key.
        SpacesApp.instance.getSharedPreferences("_", Context.MODE_PRIVATE).edit().putInt(TOP_COUNT_PREFIX + ":" + section, count).apply()
    }

    @JvmOverloads
    fun update(actionBar: ActionBarFragment? = null, menuFragment: MenuFragment? = null) {
        // Without an authorized account, nothing is shown or requested.
        if (!AppAccountManager.getInstance().isAuth) {
            return
        }
        if (actionBar != null) {
            actionBar.setCount(TYPE.JOURNAL, getCount(TYPE.JOURNAL))
            actionBar.setCount(TYPE.LENTA, getCount(TYPE.LENTA))
            actionBar.setCount(TYPE.MAIL, getCount(TYPE.MAIL))
        }
        mUpdating = true
        // Clearing mResetting makes any pending mail reset reply do nothing, since this request
        // brings current counts.
        mResetting = false

        ApiQuery.post(
            ApiQuery.getAction("api/common"),
            "getTopCounts",
            ApiParams()
        )
            .onSuccess { code: Int, response: JSONObject ->
                if (!mUpdating) {
                    return@onSuccess
                }
                // The response keys are the TYPE numbers as strings, "1" to "3".
                setCount(TYPE.JOURNAL, response.getInt((TYPE.JOURNAL).toString()))
                setCount(TYPE.LENTA, response.getInt((TYPE.LENTA).toString()))
                setCount(TYPE.MAIL, response.getInt((TYPE.MAIL).toString()))
                color = response.getString("color")
                focusColor = response.getString("focus_color")
                // These literal keys equal COLOR_SP and FOCUS_COLOR_SP, so memColor and
                // memFocusColor read back what is stored here.
                SpacesApp.instance.getSharedPreferences("_", Context.MODE_PRIVATE).edit()
                    .putString("color", color)
                    .putString("focus_color", focusColor).apply()

                val avatar = response.getString("avatarUrl")
                // The avatar is replaced and pushed to the action bar only when it differs from
                // the current user's avatar.
                if (avatar != SpacesApp.instance.user!!.avatar) {
                    SpacesApp.instance.user!!.avatar = avatar
                    actionBar?.changeAvatar(avatar)
                }

                if (actionBar != null) {
                    fillActionBar(actionBar)
                }
                if (menuFragment != null) {
                    menuFragment.refreshLogo()
                }

                mUpdating = false
            }
            .onFailure { code: Int, error: JSONObject? -> }
            .execute()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        private const val TOP_COUNT_PREFIX = "top_count"
        private const val COLOR_SP = "color"
        private const val FOCUS_COLOR_SP = "focus_color"
        private val STANDARD_COLOR = Toolkit.colorIntToString(SpacesApp.c(R.color.blue_bg))
        private val STANDARD_FOCUS_COLOR = Toolkit.colorIntToString(SpacesApp.c(R.color.blue_bg_focused))

        /**
         * Falls back to the standard color built from the resources when nothing has been stored.
         */
        val memColor: String?
            get() = SpacesApp.instance.getSharedPreferences("_", Context.MODE_PRIVATE).getString(COLOR_SP, STANDARD_COLOR)

        val memFocusColor: String?
            get() = SpacesApp.instance.getSharedPreferences("_", Context.MODE_PRIVATE).getString(FOCUS_COLOR_SP, STANDARD_FOCUS_COLOR)

        /**
         * The list needs at least four entries, since the TYPE values are used as indices. Missing
         * keys read as 0.
         */
        fun fillMemTopCounts(inArray: ArrayList<Int>) {
            inArray[TYPE.LENTA] = SpacesApp.instance.getSharedPreferences("_", Context.MODE_PRIVATE).getInt(TOP_COUNT_PREFIX + ":" + TYPE.LENTA, 0)
            inArray[TYPE.MAIL] = SpacesApp.instance.getSharedPreferences("_", Context.MODE_PRIVATE).getInt(TOP_COUNT_PREFIX + ":" + TYPE.MAIL, 0)
            inArray[TYPE.JOURNAL] = SpacesApp.instance.getSharedPreferences("_", Context.MODE_PRIVATE).getInt(TOP_COUNT_PREFIX + ":" + TYPE.JOURNAL, 0)
        }

        fun getMemTopCounts(): ArrayList<Int> {
            val inArray = arrayListOf(0, 0, 0, 0)
            fillMemTopCounts(inArray)
            return inArray
        }
    }
}
