/*
 * Serves as the abstract base for picker items, adding a numeric type read from the "type" key and
 * reset to 0 in init. Subclasses add their own fields and extend the open Contract with more key
 * names.
 */
package com.mt.app.spaces.models.files.pick

import android.os.Parcel
import android.os.Parcelable
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

abstract class BaseFilePickModel: BaseModel {

    @ModelField(json = "type") var type: Int = 0

    constructor()
    /**
     * The Parcel must not be null: the !! throws NullPointerException before the base constructor
     * runs.
     */
    constructor(`in`:  Parcel?) : super(`in`!!)
    constructor(attributes: JSONObject?) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun init() {
        super.init()
        type = 0
    }

    /**
     * Declared open so that subclass Contract objects can inherit the TYPE key.
     */
    open class Contract: BaseModel.Contract(){
        companion object {
            const val TYPE = "type"

        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<BaseModel>()
    }
}
