/*
 * Holds an online-user count and a URL read from the JSON keys "cnt" and "url", and renders the
 * count as a ButtonView with the users icon and the formatted "online now" string. init resets
 * both fields, and setAttributes only delegates to the base class.
 */
package com.mt.app.spaces.models.index

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.base.ButtonView
import org.json.JSONObject

class OnlineCntModel : BaseModel() {
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    @ModelField(json = "cnt")
    var cnt = 0

    @ModelField(json = "url")
    var url: String? = null

    override fun display(context: Context): View {

        // The count is substituted into the online_now string resource, so a cnt of 0 after init
        // still produces a button.
        val onlineCntView = ButtonView(context, R.drawable.ic_users, SpacesApp.s(R.string.online_now, cnt), true)

        return onlineCntView
    }

    override fun init() {
        super.init()

        cnt = 0
        url = ""
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)

        return this
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

    object Contract : BaseModel.Contract() {
        const val CNT = "cnt"

        const val URL = "url"
    }
}
