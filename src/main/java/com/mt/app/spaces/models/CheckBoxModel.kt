/*
 * Models one checkbox entry: its title or label, its integer value, its checked state, its name
 * and its nested sub-inputs of the same type. The title and label are flagged as HTML fields. The
 * displayed `title` prefers the label's text and otherwise uses the HTML form of `mTitle`. `icon`
 * loads an image asset named after the label's icon. `newCheckBox` builds an entry in code rather
 * than from JSON.
 */
package com.mt.app.spaces.models

import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.util.Log

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

import java.io.IOException
import java.util.ArrayList

import org.json.JSONObject

class CheckBoxModel : BaseModel {

    @ModelField(json = Contract.TITLE)
    @field:BaseModel.HTML
    var mTitle: CharSequence? = null

    @ModelField(json = Contract.VALUE)
    var value: Int = 0

    @ModelField(json = Contract.LABEL)
    @field:BaseModel.HTML
    var mLabel: LabelModel? = null

    @ModelField(json = Contract.IS_CHECKED)
    var isChecked: Boolean = false

    @ModelField(json = Contract.NAME)
    var name: String? = null

    @ModelField(json = Contract.SUB_INPUTS)
    var subInputs: java.util.ArrayList<CheckBoxModel>? = null


    constructor() : super()

    constructor(attributes: JSONObject?) : super(attributes)

    /**
     * `subInputs` starts as an empty list, not null, so callers can iterate it before any JSON is
     * applied.
     */
    override fun init() {
        super.init()
        mLabel = null
        mTitle = ""
        subInputs = ArrayList()
        name = ""
    }

    object Contract : BaseModel.Contract() {
        const val TITLE = "title"
        const val NAME = "name"
        const val LABEL = "label"
        const val VALUE = "value"
        const val IS_CHECKED = "is_checked"
        const val SUB_INPUTS = "sub_inputs"
    }

    /**
     * Returns null when there is no label, when the icon name is empty, or when the asset cannot
     * be opened.
     */
    val icon: Drawable?
        get() = mLabel?.let { l ->
            if (!l.icon.isNullOrEmpty()) {
                try {
                    // An icon name such as "star" opens the asset "star_2x.png". `use` closes the
                    // stream whether or not decoding succeeds.
                    return SpacesApp.getInstance().assets.open("${l.icon}_2x.png").use { Drawable.createFromStream(it, null) }
                } catch (e: IOException) {
                    // A missing or unreadable asset is only logged. Execution then falls through
                    // to the null return.
                    Log.e("ERROR", "Bad icon in native item! $e")
                }
            }
            return null
        }

    /**
     * `getHtml` is given the property name as a string, so renaming `mTitle` would break this
     * lookup.
     */
    val title: String
        get() = mLabel?.text ?: getHtml("mTitle").toString()

    companion object {
        // `isChecked` defaults to false, and every other field keeps its `init` value.
        fun newCheckBox(title:CharSequence, value:Int, isChecked:Boolean = false) = CheckBoxModel().apply {
            mTitle = title
            this.value = value
            this.isChecked = isChecked
        }
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
