/*
 * Tracks whether a user is online and which two image names stand for the online and offline
 * states, then picks one of them to build an icon URL. The model round-trips through a binary
 * stream via pack and unpack, each running after the base class's own data.
 */
package com.mt.app.spaces.models.user

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel

class OnlineStatusModel : BaseModel() {
    @ModelField(json = Contract.IS_ONLINE)
    private var _isOnline: Boolean = false
    @ModelField(json = Contract.ON_IMG)
    private var mOnImg: String? = null
    @ModelField(json = Contract.OFF_IMG)
    private var mOffImg: String? = null

    var isOnline: Boolean
        get() = _isOnline
        set(value) {
            _isOnline = value
        }

    /**
     * Appends the chosen image name to the icon base URL. Right after init, an offline user gets
     * iconUrl followed by man_off.gif.
     */
    val currentIcon: String
        get() = InfoModel.getInstance().iconUrl + if (_isOnline) mOnImg else mOffImg

    public override fun init() {
        super.init()
        _isOnline = false
        mOnImg = "man_on.gif"
        mOffImg = "man_off.gif"
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): OnlineStatusModel {
        super.pack(stream, constructor)

        stream.writeBool(_isOnline)
        stream.writeString(mOnImg)
        stream.writeString(mOffImg)

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): OnlineStatusModel {
        super.unpack(stream, readConstructor, exception)

        // Reads in the order pack wrote: the flag, the online image, then the offline image.
        // Changing one method without the other misaligns the stream.
        _isOnline = stream.readBool(true)
        mOnImg = stream.readString(true)
        mOffImg = stream.readString(true)

        return this
    }

    public override fun clone(): Any {
        return super.clone()
    }

    object Contract : BaseModel.Contract() {
        const val IS_ONLINE = "is_online"
        const val OFF_IMG = "off_img"
        const val ON_IMG = "on_img"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<OnlineStatusModel>()
    }
}
