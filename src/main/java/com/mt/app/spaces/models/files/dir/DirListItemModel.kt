/*
 * Represents a folder row in a list, with an HTML name, an item count and an icon key taken from
 * JSON. setAttributes then replaces the icon with access_settings.android_icon when that key is
 * present. getIconDrawable loads the asset dir/dir_<icon>_small_2x.png. It does not mutate the
 * drawable or set bounds. display builds a DirListItemView bound to this model, and
 * onClickListener is assigned by code rather than parsed.
 */
package com.mt.app.spaces.models.files.dir

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.util.Log
import android.view.View

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.files.dir.DirListItemView

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class DirListItemModel : BaseModel {
    @ModelField(json = Contract.ICON) var icon: String? = null
        private set

    @BaseModel.HTML @ModelField(json = Contract.NAME) private var mName: String? = null
    val name: String
        get() = getHtml("mName").toString()

    /**
     * It has no ModelField annotation, so JSON parsing never sets it.
     */
    var onClickListener: View.OnClickListener? = null

    @ModelField(json = Contract.COUNT) var count: Int = 0
        private set

    object Contract : BaseModel.Contract() {
        const val ICON = "icon"
        const val NAME = "name"
        const val COUNT = "count"
    }

    companion object {
        @Suppress("unused", "MemberVisibilityCanBePrivate")
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DirListItemModel>()
    }

    public override fun init() {
        // count keeps its default of 0, and the icon defaults to the key "all".
        super.init()
        mName = ""
        icon = "all"
    }

    constructor(attributes: JSONObject?) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        try {
            if (json.has("access_settings")) {
                // When android_icon is missing, icon keeps the value mapped from the "icon" key or
                // the default.
                val aSettings = json.getJSONObject("access_settings")
                if (aSettings.has("android_icon")) {
                    icon = aSettings.getString("android_icon")
                }
            }
        } catch (e: JSONException) {
            // A JSON error here is logged rather than thrown, so a bad access_settings still
            // leaves a usable model.
            Log.e("ERROR", "DIR LIST ITEM MODEL $e")
        }
        return this
    }

    @Throws(IOException::class)
    fun getIconDrawable(): Drawable {
        // A missing asset throws IOException, and a null decode fails on !!.
        return SpacesApp.getInstance().assets.open("dir/dir_${icon}_small_2x.png").use {
            Drawable.createFromStream(it, null)
        }!!
    }

    override fun display(context: Context): View? {
        val inline = DirListItemView(context)
        inline.setModel(this)
        return inline
    }
}
