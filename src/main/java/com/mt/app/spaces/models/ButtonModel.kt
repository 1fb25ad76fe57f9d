/*
 * Holds one button's display settings and turns them into Android resources on demand. The
 * annotated fields are matched to JSON keys through the names in Contract, and `init` resets each
 * of them to an empty value. The four color getters and `iconDrawable` read the stored names each
 * time they are accessed, so changing a field changes the next lookup. A stored name that is empty
 * gives null for a color and a transparent drawable for the icon.
 */
package com.mt.app.spaces.models

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import org.json.JSONObject

class ButtonModel : BaseModel() {

    @ModelField(json = Contract.TITLE)
    var title: String? = null
    @ModelField(json = Contract.ICON)
    private var icon: String? = null
    @ModelField(json = Contract.CENTERED)
    var centered: Boolean? = null
    @ModelField(json = Contract.TEXT_COLOR)
    private var mTextColor: String? = null
    @ModelField(json = Contract.TEXT_COLOR_UNO)
    private var mTextColorUno: String? = null
    @ModelField(json = Contract.ONLY_TEXT_COLOR)
    private var mOnlyTextColor: String? = null
    @ModelField(json = Contract.ONLY_TEXT_COLOR_UNO)
    private var mOnlyTextColorUno: String? = null
    @ModelField(json = Contract.URL)
    var url: String? = null

    /**
     * Empty strings, not nulls, are the reset state, so the `TextUtils.isEmpty` checks in the
     * getters treat an unset value and a cleared value the same way.
     */
    public override fun init() {
        super.init()
        title = ""
        icon = ""
        centered = false
        mTextColor = ""
        mTextColorUno = ""
        mOnlyTextColor = ""
        mOnlyTextColorUno = ""
        url = ""
    }

    object Contract : BaseModel.Contract() {
        const val ONLY_TEXT_COLOR = "onlyTextColor"
        const val ONLY_TEXT_COLOR_UNO = "onlyTextColorUno"
        const val TEXT_COLOR = "textColor"
        const val TEXT_COLOR_UNO = "textColorUno"
        const val TITLE = "title"
        const val ICON = "icon"
        const val CENTERED = "centered"
        const val URL = "url"
    }

    /**
     * The base class parses the annotated fields first, and then `centered` gets a second check.
     */
    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)

        // A positive number under "centered" sets it to true. The check can only turn `centered`
        // on, never off.
        if (json.has(Contract.CENTERED) && json.optInt(Contract.CENTERED, 0) > 0)
            this.centered = true

        return this
    }

    /**
     * Looks up the stored name as a color resource in the app's own package. For example, "red"
     * gives the id of a color resource named red. A name that is not found gives 0 from
     * `getIdentifier`, not null.
     */
    val textColor: Int?
        get() = if (!TextUtils.isEmpty(mTextColor))
            SpacesApp.getInstance().resources.getIdentifier(mTextColor, "color", SpacesApp.getInstance().packageName)
        else
            null

    val textColorUno: Int?
        get() = if (!TextUtils.isEmpty(mTextColorUno))
            SpacesApp.getInstance().resources.getIdentifier(mTextColorUno, "color", SpacesApp.getInstance().packageName)
        else
            null

    val onlyTextColor: Int?
        get() = if (!TextUtils.isEmpty(mOnlyTextColor))
            SpacesApp.getInstance().resources.getIdentifier(mOnlyTextColor, "color", SpacesApp.getInstance().packageName)
        else
            null

    val onlyTextColorUno: Int?
        get() = if (!TextUtils.isEmpty(mOnlyTextColorUno))
            SpacesApp.getInstance().resources.getIdentifier(mOnlyTextColorUno, "color", SpacesApp.getInstance().packageName)
        else
            null

    /**
     * A non-empty icon name is looked up as a drawable resource by name. An empty name falls back
     * to a transparent `ColorDrawable`, so callers in that case get a drawable and not null.
     */
    val iconDrawable: Drawable?
        get() =

            if (!TextUtils.isEmpty(icon))
                SpacesApp.d(SpacesApp.getInstance().resources.getIdentifier(icon, "drawable", SpacesApp.getInstance().packageName))
            else
                ColorDrawable(SpacesApp.c(R.color.transparent))

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
