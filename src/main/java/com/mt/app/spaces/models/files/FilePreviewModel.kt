/*
 * Wraps a preview picture model and an optional full picture taken from a mail attachment, and
 * answers the picture-view properties by delegating to the preview model. When there is no preview
 * model it falls back to "", 0, 0.0 or false. It is filled either from JSON through setAttributes,
 * which always creates a preview model, or from a binary stream through unpack, which must read
 * fields in exactly the order pack writes them. display builds a FilePreviewView only when a
 * preview model exists.
 */
package com.mt.app.spaces.models.files

import android.content.Context
import android.os.Parcelable
import android.view.View

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ObjectViewDetector
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.FilePreviewView
import com.mt.app.spaces.views.containers.AttachmentsWrapper

import org.json.JSONObject

class FilePreviewModel : BaseModel(), ModelForPictureView {
    object Contract : BaseModel.Contract() {
        const val ID: String = "nid"
        const val TYPE: String = "type"
        const val EXT_TYPE: String = "extType"
        const val HIDDEN: String = "hidden"
    }


    /**
     * The JSON key for this id is "nid", not "id".
     */
    @ModelField(json = Contract.ID)
    private var mId: Int = 0

    @ModelField(json = Contract.TYPE)
    var type: Int = 0
        private set

    @ModelField(json = Contract.EXT_TYPE)
    private var mExtType: Int = 0


    /**
     * Gives an empty string when there is no preview model, so callers get "" rather than null in
     * that case.
     */
    override val thumbURL: String?
        get() = if (mPreviewPictureModel != null) mPreviewPictureModel!!.thumbURL else ""

    override val URL: String
        get() = if (mPreviewPictureModel != null) mPreviewPictureModel!!.URL!! else ""

    /**
     * Does nothing when there is no preview model, so the URL getter keeps returning "".
     */
    fun setURL(mURL: String?) {
        mPreviewPictureModel?.setURL(mURL)
    }

    @ModelField
    private var mPreviewPictureModel: PreviewPictureModel? = null // Запрошенное изображение

    @ModelField
    var pictureModel: PictureModel? = null
        private set

    override var attachmentsWrapper: AttachmentsWrapper? = null

    @ModelField(json = Contract.HIDDEN)
    override var hidden: Boolean = false

    override val ratio: Double
        get() = mPreviewPictureModel?.ratio ?: 0.0

    override val isMy: Boolean
        get() = mPreviewPictureModel?.isMy ?: false

    /**
     * Writes are dropped while there is no preview model, so the getter still reads 0 after a set.
     */
    override var height: Int
        get() = mPreviewPictureModel?.height ?: 0
        set(value) = run {
            mPreviewPictureModel?.height = value
        }

    override var width: Int
        get() = mPreviewPictureModel?.width ?: 0
        set(value) = run {
            mPreviewPictureModel?.width = value
        }

    val previewToken: String
        get() {
            return if (mPreviewPictureModel != null) mPreviewPictureModel!!.previewToken!! else ""
        }

    @ModelField
    var index: Int = 0

    @ModelField
    var apiParams: ApiParams? = null

    /**
     * Set only through setListParams. Neither pack nor setAttributes touches it, so it is lost
     * across pack and unpack.
     */
    protected var mListParams: ApiParams? = null
    override val listParams: ApiParams?
        get() = mListParams

    override fun setListParams(listParams: ApiParams) {
        mListParams = listParams
    }

    override fun clone(): Any {
        return super.clone()
    }

    override fun display(context: Context): View? {
        // previewToken is "" when there is no preview model, so the token is registered under key
        // 1 only when a preview exists.
        if (!previewToken.isEmpty()) {
            ObjectViewDetector.getInstance().add(1, previewToken)
        }
        if (mPreviewPictureModel == null) return null
        return FilePreviewView(context).also {
            it.setModel(this)
        }
    }

    /**
     * Write order is id, type, extType, a presence flag plus the preview model, a presence flag
     * plus the picture model, then hidden. index, apiParams, listParams and attachmentsWrapper are
     * not written.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): FilePreviewModel {
        super.pack(stream, constructor)
        stream.writeInt32(mId)
        stream.writeInt32(type)
        stream.writeInt32(mExtType)
        if (mPreviewPictureModel == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            mPreviewPictureModel!!.pack(stream)
        }
        if (pictureModel == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            pictureModel!!.pack(stream)
        }
        stream.writeBool(hidden)
        return this
    }

    /**
     * The preview model is always rebuilt from the same JSON object, so display returns a view
     * after this call.
     */
    override fun setAttributes(json: JSONObject): FilePreviewModel {
        super.setAttributes(json)
        mPreviewPictureModel = PreviewPictureModel()
        mPreviewPictureModel!!.setAttributes(json)

        val model = Toolkit.getAttachmentFromMail(json)
        // pictureModel changes only for picture attachments; any other attachment, or none, leaves
        // the earlier value in place.
        if (model is AttachModel.PictureAttachModel) {
            pictureModel = model.picture
        }

        // Only an int value of exactly 1 gives true; a missing key defaults to 0, which gives
        // false.
        hidden = if (json.optInt(Contract.HIDDEN, 0) == 1) true else false

        return this
    }

    /**
     * Clears the nested models and the numeric ids. hidden, index and apiParams are not reset
     * here.
     */
    override fun init() {
        super.init()
        mPreviewPictureModel = null
        pictureModel = null

        mId = 0
        type = 0
        mExtType = 0
    }

    /**
     * Must mirror pack field for field. When a presence flag reads false, the field keeps its
     * current value and is not set to null.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): FilePreviewModel {
        super.unpack(stream, readConstructor, exception)
        mId = stream.readInt32(exception)
        type = stream.readInt32(exception)
        mExtType = stream.readInt32(exception)
        if (stream.readBool(exception)) {
            // Nested models are read with readConstructor set to true.
            mPreviewPictureModel = PreviewPictureModel().unpack(stream, true, exception)
        }
        if (stream.readBool(exception)) {
            pictureModel = PictureModel().unpack(stream, true, exception)
        }
        hidden = stream.readBool(exception)
        return this
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

}
