/*
 * Describes a folder in the file picker, built from JSON or restored from a Parcel. The flat keys
 * come from the @ModelField tags. setAttributes also reads the nested access_settings.mode into
 * access, and the access set by init, ACCESS_ALL, stays when that read fails. name and subTitle
 * return their HTML-tagged fields through getHtml, while their setters store the text unchanged.
 */
package com.mt.app.spaces.models.files.pick

import android.os.Parcel
import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class FileDirPickModel : BaseFilePickModel {

    @ModelField(json = "count") var count = 0;
    /**
     * access has no json key, so it is filled only by setAttributes from access_settings.mode or
     * by the init default.
     */
    @ModelField var access = 0.toByte();
    @ModelField(json = "icon") var icon = 0;
    @ModelField(json = "icon_url") var iconUrl: String? = null;
    @ModelField(json = "name") @BaseModel.HTML private var mName: String? = null
    @ModelField(json = "show_icon") var isShowIcon = false;
    @ModelField(json = "uri") var url: String? = null;
    @ModelField(json = "subtitle") @BaseModel.HTML private var mSubTitle: String? = null

    /**
     * A nested FilePickModel, tagged without a json key.
     */
    @ModelField var cover: FilePickModel? = null

    var name: String
        get() = getHtml("mName").toString()
        set(name) {
            mName = name
        }

    var subTitle: String
        get() = getHtml("mSubTitle").toString()
        set(subTitle) {
            mSubTitle = subTitle
        }

    constructor() : super()
    constructor(`in`: Parcel?) : super(`in`)
    constructor(attributes: JSONObject?) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): FileDirPickModel {
        super.setAttributes(json)
        try {
            // For example, {"access_settings":{"mode":1}} gives access 1. A missing object, a
            // missing mode or a mode that is not a number throws JSONException. toByte keeps only
            // the low 8 bits of the int.
            access = json.getJSONObject("access_settings").getInt("mode").toByte()
        } catch (e: JSONException) {
            // access_settings может отсутствовать
        }
        return this
    }

    override fun init() {
        super.init()
        count = 0
        icon = 0
        iconUrl = ""
        mName = ""
        // init turns the icon on, overriding the false set at declaration.
        isShowIcon = true
        url = ""
        mSubTitle = ""
        access = ACCESS_ALL
    }

    object Contract : BaseFilePickModel.Contract() {
        const val COUNT = "count"
        const val ICON = "icon"
        const val NAME = "name"
        const val SHOW_ICON = "show_icon"
        const val URL = "uri"
        const val SUBTITLE = "subtitle"
        const val ICONURL = "icon_url"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FileDirPickModel>()
        /**
         * The access value that init sets and that stays when JSON gives no mode.
         */
        const val ACCESS_ALL:Byte = 2
    }
}
