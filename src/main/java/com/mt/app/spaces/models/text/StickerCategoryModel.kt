/*
 * Models a sticker category, an id plus its list of stickers, and keeps the full category list as
 * JSON text in shared preferences under STICKERS_CACHE. Reading categories first loads that stored
 * text into an in-memory field, then posts getStickers to api/common. A successful reply replaces
 * both the field and the stored text, so the two stay in step.
 */
package com.mt.app.spaces.models.text

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StickerCategoryModel : BaseModel {
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.STICKERS)
    var stickers: List<StickerModel>? = null
        private set

    constructor(attributes: JSONObject) : super(attributes)
    constructor() : super()

    override fun clone(): Any {
        return super.clone()
    }

    object Contract {
        const val ID = "id"
        const val STICKERS = "stickers"
    }

    companion object {
        const val STICKERS_CACHE = "stickers_cache"


        /**
         * Shared by every read of categories. It is null until a stored copy parses or a server
         * reply arrives.
         */
        private var categoriesCache: JSONArray? = null

        // Returns the locally cached categories and refreshes the cache from the server in the background
        val categories: JSONArray?
            get() {
                val settings = SpacesApp.getInstance().getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                val categoriesJson = settings.getString(STICKERS_CACHE, null)

                // A null or empty stored string skips parsing, and a JSONException is swallowed.
                // In both cases the field keeps whatever it held before.
                if (!TextUtils.isEmpty(categoriesJson)) {
                    try {
                        categoriesCache = JSONArray(categoriesJson)
                    } catch (ignored: JSONException) {
                    }

                }

                val params = ApiParams()
                // Every read of categories sends this request. A failure is ignored and leaves
                // both the field and preferences untouched.
                ApiQuery.post(ApiQuery.getAction("api/common"), "getStickers", params)
                        .onSuccess { _, response ->
                            categoriesCache = response.getJSONArray("categories")

                            SpacesApp.getInstance().getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                                    .edit().putString(STICKERS_CACHE, categoriesCache.toString())
                                    .apply()
                        }
                        .onFailure { _, _ -> }
                        .execute()
                // Unless the success callback has already run by now, this returns the stored
                // copy, so fresh server data only shows up on a later read.
                return categoriesCache
            }

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<StickerCategoryModel>()
    }
}
