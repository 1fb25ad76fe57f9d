/*
 * Holds two text amounts, money and bonus, filled from the JSON keys of the same names through the
 * ModelField annotations. Both are written to and read from a serialized stream after the base
 * model's own fields. display wraps the model in a CashInfoView, and init resets both strings to
 * empty.
 */
package com.mt.app.spaces.models.services

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.services.CashInfoView

class CashInfoModel : BaseModel() {
    @ModelField(json = "money")
    var money = ""
        private set

    @ModelField(json = "bonus")
    var bonus = ""
        private set

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View {
        val view = CashInfoView(context)
        view.setModel(this)
        return view
    }

    override fun init() {
        super.init()
        money = ""
        bonus = ""
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): CashInfoModel {
        super.pack(stream, constructor)
        // Money is written before bonus. unpack reads them in the same order, so swapping either
        // pair would exchange the two values on a round trip.
        stream.writeString(money)
        stream.writeString(bonus)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): CashInfoModel {
        super.unpack(stream, readConstructor, exception)
        money = stream.readString(exception)
        bonus = stream.readString(exception)
        return this
    }

    object Contract : BaseModel.Contract() {
        const val MONEY = "money"
        const val BONUS = "bonus"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
