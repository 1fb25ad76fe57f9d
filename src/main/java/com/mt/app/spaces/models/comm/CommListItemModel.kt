/*
 * Holds one community's logo, link, name, description and users label for display as a list row.
 * The fields carry JSON keys from Contract through ModelField annotations, init resets them to
 * empty defaults, and display builds a CommListItemView bound to this instance. Name and
 * description are read back through getHtml rather than returned as stored.
 */
package com.mt.app.spaces.models.comm

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.PreviewPictureModel
import com.mt.app.spaces.views.comm.CommListItemView

/**
 * Class CommListItemModel used to show comm short information in list.
 */
class CommListItemModel : BaseModel() {

    @ModelField(json = Contract.LOGO)
    var logo: PreviewPictureModel? = null

    @ModelField(json = Contract.URL)
    var url: String? = null

    @ModelField(json = Contract.NAME)
    var mName: String? = null
    /**
     * The literal names the backing property mName and is not checked by the compiler, so keep it
     * in step if that property is renamed.
     */
    val name: String
        get() = getHtml("mName").toString()

    @ModelField(json = Contract.DESCRIPTION)
    var mDescr: String? = null
    val descr: String
        get() = getHtml("mDescr").toString()

    @ModelField(json = Contract.ALL_CNT)
    var allCnt: String? = null

    /**
     * Text fields start as empty strings rather than null, while logo stays null until a picture
     * model is supplied.
     */
    override fun init() {
        super.init()

        url = ""
        logo = null
        mName = ""
        mDescr = ""
        allCnt = ""
    }

    override fun display(context: Context): View {
        val view = CommListItemView(context)
        view.setModel(this)
        return view
    }

    object Contract : BaseModel.Contract() {
        const val LOGO = "logo_widget"
        const val URL = "comm_link"
        const val NAME = "name"
        const val DESCRIPTION = "deviz"
        const val ALL_CNT = "users_label"
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any = super.clone()

    companion object {
        // @JvmField exposes CREATOR as a static field, which is how the Android Parcelable
        // machinery finds a class's creator.
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
