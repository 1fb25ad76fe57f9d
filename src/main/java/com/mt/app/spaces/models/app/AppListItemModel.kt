/*
 * Describes one app in a list: id, logo, name, description, a count kept as text, and a link, each
 * tagged with the JSON key named in Contract. init sets every string to empty, display builds a
 * fresh AppListItemView bound to this model, and CREATOR serves Android's Parcelable lookup.
 */
package com.mt.app.spaces.models.app

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.app.AppListItemView

class AppListItemModel : BaseModel()
{
    @ModelField(json = Contract.ALL_CNT)
    var allCnt: String? = null

    @ModelField(json = Contract.DESCRIPTION)
    var descr: String? = null

    /**
     * Overrides the base outerId so that it is tagged with the plain "id" key; it starts at 0
     * until set.
     */
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.LOGO)
    var logo: String? = null

    @ModelField(json = Contract.NAME)
    var name: String? = null

    @ModelField(json = Contract.URL)
    var url: String? = null

    override fun display(context: Context): View
    {
        val view = AppListItemView(context)
        view.setModel(this)
        return view
    }

    override fun init()
    {
        super.init()
        url = ""
        logo = ""
        name = ""
        descr = ""
        allCnt = ""
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    object Contract : BaseModel.Contract()
    {
        const val ALL_CNT = "allCnt"
        const val DESCRIPTION = "descr"
        const val ID = "id"
        const val LOGO = "app_logo"
        const val NAME = "app_name"
        const val URL = "app_url"
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AppListItemModel>()
    }
}
