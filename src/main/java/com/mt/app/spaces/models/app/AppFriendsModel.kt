/*
 * Holds a summary of an app's friends: a count of others, a list of avatar previews and a link,
 * each field tagged with its JSON key from Contract. display wraps the model in a new
 * AppFriendsView, and CREATOR lets Android rebuild it from a Parcel.
 */
package com.mt.app.spaces.models.app

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.app.AppFriendsView

class AppFriendsModel : BaseModel()
{
    @ModelField(json = Contract.ANOTHER_CNT)
    var anotherCnt: Int? = null

    @ModelField(json = Contract.AVATARS)
    var avatars: ArrayList<PreviewPictureModel>? = null

    @ModelField(json = Contract.LINK)
    var url: String? = null

    override fun display(context: Context): View
    {
        val view = AppFriendsView(context)
        view.setModel(this)
        return view
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    override fun init()
    {
        super.init()
        // init replaces the null declarations with empty values, so readers find an empty string,
        // an empty list and zero rather than null until data is applied.
        this.url = ""
        this.avatars = arrayListOf()
        this.anotherCnt = 0
    }

    object Contract : BaseModel.Contract()
    {
        const val ANOTHER_CNT = "anotherCnt"
        const val AVATARS = "avatars"
        const val LINK = "link"
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AppFriendsModel>()
    }
}
