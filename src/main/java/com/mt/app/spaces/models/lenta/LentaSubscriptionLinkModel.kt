/*
 * Tracks whether a feed subscription link is already added and how many readers it has. The added
 * state is kept as an int flag behind Boolean accessors.
 */
package com.mt.app.spaces.models.lenta

import android.os.Parcelable

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class LentaSubscriptionLinkModel : BaseModel() {
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    object Contract : BaseModel.Contract() {
        const val ALREADY_ADDED = "alreadyAdded"
        const val READERS_CNT = "readersCnt"
    }

    @ModelField(json = Contract.ALREADY_ADDED)
    private var mAlreadyAdded: Int = 0

    @ModelField(json = Contract.READERS_CNT)
    var readersCnt: String? = null

    public override fun init() {
        super.init()
        mAlreadyAdded = 0
        // The reader count defaults to the string "0" rather than null.
        readersCnt = "0"
    }

    fun alreadyAdded(): Boolean = mAlreadyAdded > 0

    fun setAlreadyAdded(pAlreadyAdded: Boolean) {
        // Stores 1 or 0 so that alreadyAdded() reads back the same Boolean; any positive value
        // taken from JSON also reads as true.
        mAlreadyAdded = if (pAlreadyAdded) 1 else 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

}
