/*
 * Holds a slider position: total count, next and previous URLs, the current index and API params.
 * Each field is tied to a JSON key through ModelField, and setAttributes adds nothing beyond the
 * base call. countString formats the position for display, for example index 3 and count 10 are
 * passed in that order to the from_cnt string.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONObject

class FileSliderModel : BaseModel {
    object Contract : BaseModel.Contract() {
        const val COUNT: String = "count"
        const val NEXT_URL: String = "nextURL"
        const val PREV_URL: String = "prevURL"
        /**
         * The position index is read from the "sn" key.
         */
        const val INDEX: String = "sn"
        const val API_PARAMS: String = "api_params"
    }

    @ModelField(json = Contract.COUNT)
    private var mCount: Int = 0

    @ModelField(json = Contract.NEXT_URL)
    var nextURL: String = ""
        private set

    @ModelField(json = Contract.PREV_URL)
    var prevURL: String = ""
        private set

    @ModelField(json = Contract.INDEX)
    var index: Int = 0
        private set

    @ModelField(json = Contract.API_PARAMS)
    var apiParams: ApiParams? = null
        private set

    override fun clone(): Any {
        return super.clone()
    }

    constructor() : super()

    constructor(attributes: JSONObject?) : super(attributes)

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        return this
    }

    /**
     * Resets index, count and both URLs to zero or "". apiParams is left as it was.
     */
    override fun init() {
        super.init()
        index = 0
        mCount = 0
        nextURL = ""
        prevURL = ""
    }

    val count: Int
        get() = mCount

    /**
     * index is passed first and mCount second as the format arguments.
     */
    val countString: String
        get() = SpacesApp.s(R.string.from_cnt, index, mCount)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
