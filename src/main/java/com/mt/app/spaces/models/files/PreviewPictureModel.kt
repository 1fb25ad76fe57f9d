/*
 * Describes a picture preview attachment and turns it into a view. Annotated fields are filled
 * from JSON, and width, height and a strict flag come from the nested size object. display first
 * registers a non-empty preview token with ObjectViewDetector. It then builds either a
 * CorneredImageView sized from width and height in dp and loaded from thumbURL, or a PictureView
 * that takes this model. pack and unpack share one field order, which includes the cornered and
 * strict flags that JSON does not set.
 */
package com.mt.app.spaces.models.files

import android.content.Context
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ObjectViewDetector
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import com.mt.app.spaces.views.files.PictureView
import org.json.JSONException
import org.json.JSONObject

class PreviewPictureModel : BaseModel, ModelForPictureView {
    /**------[ ATTRIBUTES ]----*/
    private var isCornered = false
    /**------[ MEMBERS ]-------*/
    @ModelField(json = Contract.ID) private var mId = 0
    @ModelField(json = Contract.URL) override var thumbURL: String? = null
    private var mURL: String? = null
    @ModelField(json = Contract.FILENAME) private var mName: String? = null
    @ModelField(json = Contract.TYPE) private var type = 0
    @ModelField(json = Contract.EXT_TYPE) private var mExtType = 0
    @ModelField override var width = 0
    @ModelField override var height = 0
    private var mListParams: ApiParams? = null
    private var mStrict = false
    @ModelField(json = Contract.MY) override var isMy = false
    @ModelField(json = Contract.PREVIEW_TOKEN) var previewToken: String? = null
    @ModelField(json = Contract.HIDDEN) override var hidden = false

    /**------[ INITIALIZATION ]----*/
    public override fun init() {
        super.init()
        mId = -1
        thumbURL = ""
        mName = ""
        type = 0
        mExtType = 0
        width = 0
        height = 0
        mStrict = false
        isCornered = false
        isMy = false
        previewToken = ""
    }

    override val ratio: Double
        get() = width * 1.0 / height

    override fun display(context: Context): View {
        // The token is skipped when null or empty; init sets it to "" so nothing is registered
        // until JSON supplies one.
        if (!TextUtils.isEmpty(previewToken)) {
            ObjectViewDetector.instance.add(1, previewToken!!)
        }

        if (isCornered) {
            val picture = CorneredImageView(context)
            // width and height are treated as dp and converted by Toolkit.dp before sizing the
            // view.
            picture.setWidth(Toolkit.dp(width))
            picture.setHeight(Toolkit.dp(height))
            // thumbURL!! throws if the URL was set to null.
            SpacesApp.loadPictureInView(thumbURL!!, picture)
            picture.setContentDescription(mName)
            return picture
        } else {
            return PictureView(context, this)
        }
    }

    object Contract: BaseModel.Contract() {
        const val ID = "nid"
        const val URL = "previewURL"
        const val TYPE = "type"
        const val EXT_TYPE = "extType"
        const val HIDDEN = "hidden"
        const val FILENAME = "filename"
        const val SIZE = "size"
        const val MY = "my"
        const val PREVIEW_TOKEN = "preview_token"
    }

    constructor() {}

    override val URL: String?
        get() = thumbURL

    fun setURL(s: String?) {
        mURL = s
    }

    fun getType(): Int {
        return type
    }

    /**------[ SETTERS ]----*/
    fun isCornered() = isCornered

    fun setCornered(cornered: Boolean) {
        isCornered = cornered
    }

    override fun setListParams(listParams: ApiParams) {
        mListParams = listParams
    }

    override val listParams: ApiParams?
        get() = mListParams

    override val attachmentsWrapper: AttachmentsWrapper?
        get() = null

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): PreviewPictureModel {
        super.pack(stream, constructor)
        // unpack must read these fields back in this exact order.
        stream.writeInt32(mId)
        stream.writeString(thumbURL)
        stream.writeInt32(type)
        stream.writeInt32(mExtType)
        stream.writeString(mName)
        stream.writeInt32(width)
        stream.writeInt32(height)
        stream.writeBool(mStrict)
        stream.writeBool(isCornered)
        stream.writeBool(isMy)
        stream.writeString(previewToken)
        stream.writeBool(hidden)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PreviewPictureModel {
        super.unpack(stream, readConstructor, exception)
        // Unlike PictureModel, each read passes on the caller's exception flag.
        mId = stream.readInt32(exception)
        thumbURL = stream.readString(exception)
        type = stream.readInt32(exception)
        mExtType = stream.readInt32(exception)
        mName = stream.readString(exception)
        width = stream.readInt32(exception)
        height = stream.readInt32(exception)
        mStrict = stream.readBool(exception)
        isCornered = stream.readBool(exception)
        isMy = stream.readBool(exception)
        previewToken = stream.readString(exception)
        hidden = stream.readBool(exception)
        return this
    }

    override fun setAttributes(json: JSONObject): PreviewPictureModel {
        // The base parse runs first, so the size object below overrides any width or height set
        // earlier.
        super.setAttributes(json)
        try {
            if (json.has(Contract.SIZE)) {
                val size = json.getJSONObject(Contract.SIZE)
                width = size.getInt("width")
                // A size object missing width or height throws; the error is logged and the "my"
                // check below is skipped.
                height = size.getInt("height")
                mStrict = size.optInt("strict", 0) > 0
            }
            if (json.has(Contract.MY)) {
                if (json.optInt(Contract.MY, 0) > 0) {
                    // Only ever set to true here; "my" of 0 leaves the current value.
                    isMy = true
                }
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "PREVIEW PICTURE MODEL $e")
        }
        return this
    }

    companion object {
        /**------[ HELPERS ]----*/
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<PreviewPictureModel>()
    }
}
