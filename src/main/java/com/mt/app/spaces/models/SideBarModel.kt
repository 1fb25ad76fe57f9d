/*
 * Loads the side menu's JSON and passes it to MenuFragment.fill, first from the copy cached in
 * shared preferences under "sidebar", then from the api/sidebar request. The single shared
 * instance comes from getInstance. The companion's isLoaded flag records whether the latest
 * request has succeeded, and needLoad clears it.
 */
package com.mt.app.spaces.models

import android.os.Parcelable
import android.text.TextUtils

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.fragments.MenuFragment
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONException
import org.json.JSONObject

class SideBarModel private constructor() : BaseModel() {
    object TYPE_LINK {
        const val SERVICE = 2
        const val MY_SERVICE = 4
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The menu can be filled twice: at once from the cache, and again when the request succeeds.
     * An empty or absent cache skips the first fill, and unparsable cached JSON is only printed.
     */
    fun fill(menu: MenuFragment) {
        val pref = SpacesApp.instance.sharedPreferences.getString("sidebar", "")
        if (!TextUtils.isEmpty(pref)) {
            try {
                menu.fill(JSONObject(pref))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
        // Cleared before the request so it becomes true only after a success. A failed request
        // leaves it false, and the menu keeps the cached data. On success, the raw response
        // replaces the cache for the next call.
        isLoaded = false

        ApiQuery.post(
            ApiQuery.getAction("api/sidebar"),
            "get",
            ApiParams()
        )
            .onSuccess { code: Int, response: JSONObject ->
                SpacesApp.instance.sharedPreferences.edit().putString("sidebar", response.toString()).apply()
                isLoaded = true
                menu.fill(response)
            }
            .onFailure { code: Int, error: JSONObject? -> }
            .execute()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        private var INSTANCE: SideBarModel? = null
        var isLoaded: Boolean = false
            private set

        /**
         * The constructor is private, so this lazily created object is the only instance.
         */
        fun getInstance(): SideBarModel {
            if (INSTANCE == null) {
                INSTANCE = SideBarModel()
            }
            return INSTANCE!!
        }

        fun needLoad() {
            isLoaded = false
        }
    }
}
