/*
 * Holds one sticker's description, image name, index and name, each tagged with its JSON key, and
 * builds the sticker's GIF URL from the image name. Fluent setters let callers fill a sticker
 * without JSON.
 */
package com.mt.app.spaces.models.text

import android.os.Parcelable
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

class StickerModel : BaseModel {
    @ModelField(json = Contract.DESCR)
    private var mDescription: String? = null
    @ModelField(json = Contract.IMG)
    private var mImg: String? = null
    @ModelField(json = Contract.INDEX)
    private var mIndex: Int = 0
    @ModelField(json = Contract.NAME)
    private var mName: String? = null

    val description: String?
        get() = mDescription

    val img: String?
        get() = mImg

    val index: Int
        get() = mIndex

    val name: String?
        get() = mName

    /**
     * Joins the domain, a fixed path and the image name. With img "smile" it yields the domain
     * followed by /i/st/t/smile.gif.
     */
    val path: String
        get() = Const.getDomain() + "/i/st/t/" + mImg + ".gif"

    constructor(attributes: JSONObject) : super(attributes)
    constructor() : super()

    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Each setter returns this so calls can be chained, as in StickerModel().setName(n).setImg(i).
     */
    fun setDescription(description: String?): StickerModel {
        mDescription = description
        return this
    }

    fun setImg(img: String?): StickerModel {
        mImg = img
        return this
    }

    fun setIndex(index: Int): StickerModel {
        mIndex = index
        return this
    }

    fun setName(name: String?): StickerModel {
        mName = name
        return this
    }

    object Contract {
        const val DESCR = "descr"
        const val IMG = "img"
        const val INDEX = "index"
        const val NAME = "name"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<StickerModel>()
    }
}
