/*
 * Holds the detail of a single app page: id, logo, name, description, count text, enter and delete
 * links, and a nested AppFriendsModel. It overrides no display method, so in this class it only
 * carries data. init gives every string an empty value and leaves friendsInfo null.
 */
package com.mt.app.spaces.models.app

import android.os.Parcelable

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class AppPageModel : BaseModel()
{
    @ModelField(json = Contract.ID)
    override var outerId: Int = 0

    @ModelField(json = Contract.LOGO)
    var logo: String? = null

    @ModelField(json = Contract.NAME)
    var name: String? = null

    @ModelField(json = Contract.DESCRIPTION)
    var descr: String? = null

    @ModelField(json = Contract.ALL_CNT)
    var allCnt: String? = null

    @ModelField(json = Contract.ENTER_URL)
    var enterUrl: String? = null

    @ModelField(json = Contract.DELETE_URL)
    var deleteUrl: String? = null

    /**
     * Stays null after init, so callers have to check it before reading the friends summary.
     */
    @ModelField(json = Contract.FRIENDS_INFO)
    var friendsInfo: AppFriendsModel? = null

    override fun init()
    {
        super.init()
        this.logo = ""
        this.name = ""
        this.descr = ""
        this.allCnt = ""
        this.enterUrl = ""
        this.deleteUrl = ""
        this.friendsInfo = null
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone() = super.clone()

    object Contract : BaseModel.Contract()
    {
        const val ID = "id"
        const val LOGO = "app_logo"
        const val NAME = "app_name"
        const val DESCRIPTION = "descr"
        const val ALL_CNT = "allCnt"
        const val ENTER_URL = "enterUrl"
        const val DELETE_URL = "deleteUrl"
        const val FRIENDS_INFO = "friendsInfo"
    }

    companion object
    {
        @JvmField val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<AppPageModel>()
    }
}
