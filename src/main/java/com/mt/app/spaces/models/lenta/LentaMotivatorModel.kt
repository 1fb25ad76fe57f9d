/*
 * Holds a feed motivator entry, made of a newbie counter and a link, both filled from the JSON
 * keys named in Contract. The model renders itself through LentaMotivatorView, which receives this
 * model via setModel.
 */
package com.mt.app.spaces.models.lenta

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.lenta.LentaMotivatorView

class LentaMotivatorModel : BaseModel() {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    @ModelField(json = Contract.NEWBIE)
    private var mNewbie: Int = 0

    @ModelField(json = Contract.URL)
    private var mURL: String? = null

    object Contract : BaseModel.Contract() {
        const val NEWBIE = "newbie"
        const val URL = "url"

    }

    fun getURL(): String? = mURL

    /**
     * Any count above zero counts as newbie: 2 gives true, while 0 or a negative value gives
     * false.
     */
    fun isNewbie(): Boolean = mNewbie > 0

    /**
     * Builds a new view on every call and hands it this model.
     */
    override fun display(context: Context): View {
        val lLentaMotivatorView = LentaMotivatorView(context)
        lLentaMotivatorView.setModel(this)
        return lLentaMotivatorView
    }

    companion object {
        /**
         * Exposed as a static CREATOR field, as Android requires of Parcelable classes; the
         * creator itself comes from PJModel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

}
