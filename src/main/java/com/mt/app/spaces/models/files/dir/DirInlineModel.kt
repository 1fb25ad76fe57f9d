/*
 * Represents a folder shown inline. Its name (HTML), url and icon key come from JSON, and
 * setAttributes replaces the icon with access_settings.android_icon when that key exists.
 * getIconDrawable turns the icon key into the asset dir/dir_<icon>_small_2x.png and, when iconSize
 * is positive, gives it square bounds. display creates a DirInlineView bound to this model.
 */
package com.mt.app.spaces.models.files.dir

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.util.Log
import android.view.View

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.files.dir.DirInlineView

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class DirInlineModel : BaseModel {
    /**
     * Icon edge size in dp. At 0 or below, getIconDrawable leaves the bounds unset.
     */
    var iconSize: Int = 0

    @ModelField(json = Contract.ICON) var icon: String? = null
        private set
    @BaseModel.HTML @ModelField(json = Contract.NAME) private var mName: String? = null
    val name: String
        get() = getHtml("mName").toString()
    @ModelField(json = Contract.URL) var uRL: String? = null
        private set

    object Contract : BaseModel.Contract() {
        const val ICON = "icon"
        const val NAME = "name"
        const val URL = "url"
    }

    companion object {
        @Suppress("unused", "MemberVisibilityCanBePrivate")
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DirInlineModel>()
    }

    constructor() : super()

    public override fun init() {
        super.init()
        mName = ""
        uRL = ""
        // The default key "all" maps to the asset dir/dir_all_small_2x.png.
        icon = "all"
    }

    constructor(attributes: JSONObject?) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        // A malformed access_settings is only logged, and icon keeps its earlier value.
        try {
            if (json.has("access_settings")) {
                val aSettings = json.getJSONObject("access_settings")
                if (aSettings.has("android_icon")) {
                    icon = aSettings.getString("android_icon")
                }
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "DIR INLINE MODEL $e")
        }

        return this
    }

    @Throws(IOException::class)
    fun getIconDrawable(): Drawable {
        // use closes the asset stream. !! throws if decoding yields null. mutate keeps bounds
        // changes from reaching other drawables that share the same state.
        val d = SpacesApp.getInstance().assets.open("dir/dir_${icon}_small_2x.png").use {
            Drawable.createFromStream(it, null)
        }!!.mutate()
        if (iconSize > 0) {
            // For example, iconSize 16 gives bounds (0, 0, dpToPx(16), dpToPx(16)).
            d.setBounds(0, 0, Toolkit.dpToPx(iconSize), Toolkit.dpToPx(iconSize))
        }
        return d
    }

    override fun display(context: Context): View {
        val inline = DirInlineView(context)
        inline.setModel(this)
        return inline
    }

}
