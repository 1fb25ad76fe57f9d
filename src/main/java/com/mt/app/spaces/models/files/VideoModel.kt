/*
 * Holds one video's data and moves it between JSON, a binary stream and a Parcel. JSON comes in
 * through setAttributes and the ModelField-tagged fields and goes out through getAttributes. The
 * binary form goes through pack and unpack. init puts every field it touches back to a default,
 * and unpack relies on the resolution list that init creates. Duration is kept in milliseconds but
 * travels in JSON as seconds, so setAttributes multiplies by 1000 and getAttributes divides by
 * 1000.
 */
package com.mt.app.spaces.models.files

import android.net.Uri
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.infos.Info
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class VideoModel : BaseModel, FileWithURL {


    constructor() : super()

    constructor(attributes: String) : super(attributes)

    constructor(attributes: JSONObject) : super(attributes)

    /**
     * The id, type and dirId start at -1 rather than 0, and the resolution list is created empty
     * so unpack can append to it.
     */
    override fun init() {
        super.init()
        this.mType = -1
        this.setOuterId(-1)
        this.link = ""
        this.title = ""
        this.previewPicture = ""
        this.previewTinyPicture = ""
        this.duration = 0L
        this.isMy = false
        mResolutions = ArrayList()
        commentsCnt = 0
        viewsCnt = 0
        saveLink = null
        parentActionBarInfo = null
        dirId = -1
        extType = 0
        previewToken = ""
        descr = ""

    }

    /**
     * Reads fields in exactly the order pack writes them, so a change to one must be mirrored in
     * the other. The resolutions come as a count followed by that many entries. The fields from
     * height onward are always read with exception set to true, whatever flag the caller passed.
     */
    public override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): VideoModel {
        super.unpack(stream, readConstructor, exception)

        this.setOuterId(stream.readInt32(exception))
        this.link = stream.readString(exception)
        this.title = stream.readString(exception)
        this.previewPicture = stream.readString(exception)
        this.previewTinyPicture = stream.readString(exception)
        this.duration = stream.readInt64(exception)
        val resCount = stream.readInt32(exception)

        var i = 0
        while (i < resCount) {
            // Relies on mResolutions already being non-null, as init leaves it; the !! throws
            // otherwise.
            this.mResolutions!!.add(ResolutionModel().unpack(stream, true, exception))
            i++
        }
        this.height = stream.readInt32(true)
        this.width = stream.readInt32(true)
        this.mType = stream.readInt32(true)
        this.isMy = stream.readBool(true)
        this.dirId = stream.readInt32(true)
        this.previewToken = stream.readString(true)
        this.hidden = stream.readBool(true)
        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): VideoModel {
        super.pack(stream, constructor)
        stream.writeInt32(this.getOuterId())
        stream.writeString(this.link)
        stream.writeString(this.title)
        stream.writeString(this.previewPicture)
        stream.writeString(this.previewTinyPicture)
        stream.writeInt64(this.duration)
        // The count is written before the entries so unpack knows how many ResolutionModel records
        // to read back.
        stream.writeInt32(this.mResolutions!!.size)
        for (matPage in this.mResolutions!!)
            matPage.pack(stream)
        stream.writeInt32(this.height)
        stream.writeInt32(this.width)
        stream.writeInt32(this.mType)
        stream.writeBool(this.isMy)
        stream.writeInt32(this.dirId)
        stream.writeString(this.previewToken)
        stream.writeBool(this.hidden)
        return this
    }

    /**
     * Starts from the base attributes and overwrites durationValue with whole seconds. Integer
     * division drops the remainder, so 95500 ms is written as 95.
     */
    override fun getAttributes(): JSONObject {
        val attributes = super.attributes
        try {
            attributes.put(Contract.DURATION, duration / 1000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return attributes
    }

    override fun setAttributes(json: JSONObject): VideoModel {
        super.setAttributes(json)
        try {
            // isMy becomes true only when "my" is present and positive. hidden becomes true only
            // when the value is exactly 1, so 2 yields false.
            this.isMy = json.has(Contract.MY) && json.optInt(Contract.MY, 0) > 0
            this.hidden = json.optInt(Contract.HIDDEN, 0) == 1

            if (json.has("preview")) {
                val previewObject = json.getJSONObject("preview")
                // extType is taken from the preview object only while it is still 0, so a nonzero
                // value set earlier is kept.
                if (this.extType == 0 && previewObject.has(Contract.EXT_TYPE))
                    this.extType = previewObject.getInt(Contract.EXT_TYPE)
                if (previewObject.has(Contract.PREVIEW_TOKEN))
                    this.previewToken = previewObject.getString(Contract.PREVIEW_TOKEN)
            }

            // duration comes in seconds and is kept in milliseconds
            if (json.has(Contract.DURATION))
                // For example, 42 becomes 42000.
                this.duration = json.getLong(Contract.DURATION) * 1000

            // Reads the key "commentsCnt", which differs from Contract.COMMENTS_CNT ("commentCnt")
            // used by the field's ModelField tag.
            if (json.has("commentsCnt"))
                this.commentsCnt = json.getInt("commentsCnt")

            // Fills previews from previewURL only when no preview picture is set yet (null or
            // empty). A JSONException in any earlier step is logged, and the steps after it are
            // skipped.
            if (TextUtils.isEmpty(this.previewPicture))
                setLinksFromJSON(json)

        } catch (e: JSONException) {
            Log.e("ERROR", "VIDEO MODEL ERROR $e")
        }

        return this
    }

    /**
     * Requires the base equality first, then compares id, type, title (TextUtils.equals treats two
     * nulls as equal), duration, size, dirId and equalValue. Link, previews and counters are not
     * compared.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other)
            && other is VideoModel
            && other.getOuterId() == this.getOuterId()
            && other.type == this.type
            && TextUtils.equals(other.title, this.title)
            && other.duration == this.duration
            && other.height == this.height
            && other.width == this.width
            && other.dirId == this.dirId
            && other.equalValue == this.equalValue

    }

    /**
     * The same previewURL value is used for both the full and the tiny preview.
     */
    fun setLinksFromJSON(`object`: JSONObject) {
        try {
            if (`object`.has("previewURL")) {
                setPreviewPicture(`object`.getString("previewURL"))
                setPreviewTinyPicture(`object`.getString("previewURL"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    @field:ModelField(json = Contract.COMMENTS_CNT)
    var commentsCnt: Int = 0
    @field:ModelField(json = Contract.LIKES_CNT)
    var likesCnt: Int = 0
        private set
    @field:ModelField(json = Contract.VIEWS_CNT)
    var viewsCnt: Int = 0
    @field:ModelField(json = Contract.SAVE_LINK)
    var saveLink: String? = null

    @field:ModelField(json = Contract.LINK)
    var link: String? = null

    val uri: Uri
        get() = Uri.parse(link)

    @field:ModelField(json = Contract.TITLE)
    var title: String? = null
    /**
     * pack writes this as Int64 in milliseconds.
     */
    @field:ModelField(json = Contract.DURATION)
    var duration: Long = 0
    @field:ModelField
    var equalValue: Int = 0
    @field:ModelField(json = Contract.DESCR)
    var descr: String? = null

    @field:ModelField(json = Contract.THUMB_LINK)
    var previewPicture: String? = null

    @field:ModelField(json = Contract.PREVIEW_TOKEN)
    var previewToken: String? = null

    @field:ModelField(json = Contract.TINY_THUMB_LINK)
    var previewTinyPicture: String? = null

    @field:ModelField(json = Contract.HEIGHT)
    var height: Int = 0
    @field:ModelField(json = Contract.WIDTH)
    var width: Int = 0
    @field:ModelField(json = Contract.DIR_ID)
    var dirId: Int = 0
    @field:ModelField(json = Contract.MY)
    var isMy: Boolean = false
        private set
    @field:ModelField
    var parentActionBarInfo: Info? = null
    @field:ModelField(json = Contract.TYPE)
    var mType: Int = 0
    @field:ModelField(json = Contract.HIDDEN)
    var hidden = false

    @field:ModelField(json = Contract.EXT_TYPE)
    var extType: Int = 0

    @field:ModelField(json = Contract.ADULT)
    private var mAdult: Int = 0

    @field:ModelField(json = Contract.VIDEO_RES)
    private var mResolutions: ArrayList<ResolutionModel>? = null

    /**
     * Creates the list on first access if it is null, so this getter never returns null, unlike
     * the nullable backing field.
     */
    val resolutions: ArrayList<ResolutionModel>
        get() {
            if (null == mResolutions) mResolutions = ArrayList()
            return mResolutions!!
        }

    @field:ModelField
    var listParams: ApiParams? = null

    /**
     * Any positive adult value counts as adult, and 0 or a negative value does not.
     */
    val isAdult: Boolean
        get() = this.mAdult > 0

    override val fileURL: String?
        get() = this.link

    @field:ModelField(json = Contract.ID)
    override var outerId: Int = 0

    /**
     * Returns mType, which init sets to -1.
     */
    override val type: Int
        get() = this.mType

    fun setMy(my: Boolean) {
        this.isMy = my
    }

    fun setParentActionBarInfo(parentActionBarInfo: ActionBarInfo?) {
        this.parentActionBarInfo = parentActionBarInfo
    }

    fun setPreviewPicture(previewPicture: String?): VideoModel {
        this.previewPicture = previewPicture
        return this
    }

    fun setTitle(title: String?): VideoModel {
        this.title = title
        return this
    }

    fun setPreviewTinyPicture(previewTinyPicture: String?): VideoModel {
        this.previewTinyPicture = previewTinyPicture
        return this
    }

    object Contract : BaseModel.Contract() {
        const val COMMENTS_CNT = "commentCnt"
        const val ID = "nid"
        const val LINK = "link"
        const val SAVE_LINK = "saveLink"
        const val URL = "URL"
        const val PREVIEW_TOKEN = "preview_token"
        const val TITLE = "title"
        const val THUMB_LINK = "thumbLink"
        const val DURATION = "durationValue"
        const val HEIGHT = "height"
        const val WIDTH = "width"
        const val TYPE = "type"
        const val MY = "my"
        const val TINY_THUMB_LINK = "tinyThumbLink"
        const val ADULT = "adult"
        const val VIEWS_CNT = "downloadsCnt"
        const val LIKES_CNT = "likesCnt"
        const val VIDEO_RES = "videoRes"
        const val EXT_TYPE = "extType"
        const val DESCR = "filename"
        const val DIR_ID = "dir_id"
        const val HIDDEN = "hidden"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<VideoModel>()
        const val DEFAULT_WIDTH = 16
        const val DEFAULT_HEIGHT = 9
        const val DEFAULT_RATIO = DEFAULT_WIDTH.toDouble() / DEFAULT_HEIGHT
        const val STATE_PLAY = 1
        const val STATE_PAUSE = 2
        const val STATE_PENDING = 0
        const val STATE_STOP = -1
    }
}
