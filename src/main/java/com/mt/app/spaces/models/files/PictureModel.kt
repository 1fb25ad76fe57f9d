/*
 * Holds one picture file's data. setAttributes fills the @ModelField properties from server JSON,
 * but first copies values from nested or differently named keys (preview, downloadLinkSSL,
 * previewURL, size) into the Contract key names, then calls the base parser, then trims query
 * strings from the links. pack and unpack write the model to an AbstractSerializedData stream and
 * read it back, and both must keep the same field order. Getters required by ModelForPictureView
 * and FileWithURL expose link, thumbLink, mType and the list params to picture views. The
 * attachments wrapper is held only weakly, and equals adds a caller-set comparison value to the
 * base check.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable
import android.text.TextUtils
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.infos.Info
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

class PictureModel : BaseModel, ModelForPictureView, FileWithURL {
    /**---------[ ATTRIBUTES ]-----------*/
    private var mAttachmentsWrapper = WeakReference<AttachmentsWrapper?>(null)
    /**---------[ SERVICE LOGIC ]-----------*/
    @ModelField private var mEqualValue = 0
    /**---------[ MEMBERS ]-----------*/
    @ModelField(json = Contract.URL) override var fileURL: String? = null
    @ModelField var parentActionBarInfo: Info? = null
        private set
    @ModelField(json = Contract.EXT_TYPE) var extType = 0
    @ModelField(json = Contract.PREVIEW_TOKEN) var previewToken: String? = null
    @ModelField(json = Contract.MY) override var isMy = false
    @ModelField(json = Contract.ID) override var outerId = 0
    @ModelField(json = Contract.HEIGHT) override var height = 0
    @ModelField(json = Contract.HIDDEN) override var hidden = false
    @ModelField protected var mListParams: ApiParams? = null
    @ModelField(json = Contract.COMMENTS_CNT) var commentsCnt = 0
        private set
    @ModelField(json = Contract.LIKES_CNT) var likesCnt = 0
        private set
    @ModelField(json = Contract.VIEWS_CNT) var viewsCnt = 0
        private set
    @ModelField(json = Contract.SAVE_LINK) var saveLink: String? = null
    @ModelField(json = Contract.TYPE) private var mType = 0
    @ModelField(json = Contract.ADULT) private var mAdult = 0
    @ModelField(json = Contract.RATIO) override var ratio = 0.0
    @ModelField(json = Contract.LINK) var link: String? = null
    @ModelField(json = Contract.FULL_LINK) var fullLink: String? = null
    @ModelField(json = Contract.DIR_ID) var dirId = 0
    @ModelField(json = Contract.THUMB_LINK) var thumbLink: String? = null
    @ModelField(json = Contract.WIDTH) override var width = 0
    @ModelField(json = Contract.SHOW_LINK) var showLink: String? = null
    /**---------[ INITIALIZATION ]-----------*/
    override fun init() {
        super.init()
        // Ids and type start at -1, ratio at 1.0, and links and counters are reset; width, height,
        // hidden, likesCnt and mAdult are not touched here.
        outerId = -1
        link = ""
        fullLink = ""
        thumbLink = ""
        dirId = -1
        ratio = 1.0
        mType = -1
        isMy = false
        commentsCnt = 0
        viewsCnt = 0
        saveLink = null
        fileURL = null
        parentActionBarInfo = null
        extType = 0
        previewToken = null
    }
    /**---------[ GETTERS ]-----------*/
    fun getMType(): Int {
        return mType
    }

    override val type: Int
        get() = mType

    override val listParams: ApiParams?
        get() = mListParams

    /**
     * The generic URL for this picture is link, not fileURL.
     */
    override val URL: String?
        get() = link
    /**---------[ SETTERS ]-----------*/
    fun setLink(value: String?): PictureModel {
        var value:String? = value
        // Drops everything from the first '?' onward, so "a/b.jpg?s=1" becomes "a/b.jpg"; null
        // stays null.
        value = value?.replaceFirst("\\?.*".toRegex(), "")
        link = value
        return this
    }

    fun setParentActionBarInfo(mParentActionBarInfo: ActionBarInfo?) {
        parentActionBarInfo = mParentActionBarInfo
    }

    fun setMType(mType: Int) {
        this.mType = mType
    }

    fun setEqualValue(equalValue: Int) {
        mEqualValue = equalValue
    }

    override fun setListParams(listParams: ApiParams) {
        mListParams = listParams
    }

    /**---------[ LOGIC ]-----------*/
    fun isAdult() = mAdult > 0

    /**
     * Sets the ratio, clamped to a minimum of 0.5.
     */
    fun setRatio(value: Double): PictureModel {
        // For example, 0.3 is stored as 0.5 and 1.6 is kept; assigning the ratio property directly
        // skips this floor.
        ratio = if (value < 0.5) 0.5 else value
        return this
    }

    override val thumbURL: String?
        get() = thumbLink

    /**
     * True only if the base check passes, the other object is a PictureModel and both have the
     * same mEqualValue.
     */
    override fun equals(other: Any?) = super.equals(other) && other is PictureModel && mEqualValue == other.mEqualValue

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override val attachmentsWrapper: AttachmentsWrapper?
        get() = mAttachmentsWrapper.get()

    fun setAttachmentsWrapper(attachmentsWrapper: AttachmentsWrapper?) {
        mAttachmentsWrapper = WeakReference(attachmentsWrapper)
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        try {
            // isMy is true only when "my" is present and positive; hidden is true only when
            // "hidden" is exactly 1, so a value of 2 counts as not hidden.
            isMy = json.has(Contract.MY) && json.optInt(Contract.MY, 0) > 0
            hidden = json.optInt(Contract.HIDDEN, 0) == 1
            if (json.has("preview")) {
                val preview = json.getJSONObject("preview")
                // Only when the preview's extType is 7 do its downloadLink and showLink get
                // copied. A preview without extType is treated as not 7.
                if (preview.optInt(Contract.EXT_TYPE, 0) == 7) {
                    if (preview.has("downloadLink")) {
                        json.put(Contract.FULL_LINK, preview.getString("downloadLink"))
                    }
                    if (preview.has(Contract.SHOW_LINK)) {
                        json.put(Contract.SHOW_LINK, preview.getString(Contract.SHOW_LINK))
                    }
                }
                // The preview token is copied whatever the preview's extType is.
                if (preview.has(Contract.PREVIEW_TOKEN)) {
                    json.put(Contract.PREVIEW_TOKEN, preview.getString(Contract.PREVIEW_TOKEN))
                }
            }
            // Top-level links are handled after the preview block, so downloadLinkSSL, or else
            // downloadLink, overwrites any fullLink taken from the preview.
            if (json.has("downloadLinkSSL")) {
                json.put(Contract.FULL_LINK, json.get("downloadLinkSSL"))
            } else if (json.has("downloadLink")) {
                json.put(Contract.FULL_LINK, json.get("downloadLink"))
            }
            if (json.has("previewURL")) {
                json.put(Contract.THUMB_LINK, json.get("previewURL"))
            }
            if (json.has("size")) {
                // getInt throws if size lacks height or width; the catch below then skips the
                // commentsCnt step.
                json.put(Contract.HEIGHT, json.getJSONObject("size").getInt("height"))
                json.put(Contract.WIDTH, json.getJSONObject("size").getInt("width"))
            }
            if (json.has("commentsCnt")) {
                // Reads the literal key commentsCnt, which differs from Contract.COMMENTS_CNT
                // ("commentCnt").
                commentsCnt = json.getInt("commentsCnt")
            }
        } catch (e: JSONException) {
            // A JSON error stops the remaining rewrites but is not rethrown, so the base parse
            // below still receives the partly rewritten object.
            e.printStackTrace()
        }
        super.setAttributes(json)
        try {
            val preview = json.getJSONObject("preview")
            // Falls back to the preview's extType only when parsing left it at 0; a missing
            // preview or key throws, the exception is ignored, and extType stays 0.
            if (extType == 0) {
                extType = preview.getInt(Contract.EXT_TYPE)
            }
        } catch (e: JSONException) {
        }
        // Strip query strings from the links
        link = if (!TextUtils.isEmpty(link)) {
            link!!.replaceFirst("\\?.*".toRegex(), "")
        } else {
            // An empty or null link falls back to showLink, which keeps any query string because
            // it is not trimmed here.
            showLink
        }
        if (!TextUtils.isEmpty(fullLink)) {
            fullLink = fullLink!!.replaceFirst("\\?.*".toRegex(), "")
        }
        if (!TextUtils.isEmpty(thumbLink)) {
            thumbLink = thumbLink!!.replaceFirst("\\?.*".toRegex(), "")
        }
        return this
    }

    /**
     * Writes after the base fields in a fixed order. extType, the counters, saveLink, mAdult,
     * mEqualValue and the list params are not written, so unpack does not restore them.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): PictureModel {
        super.pack(stream, constructor)
        stream.writeInt32(outerId)
        stream.writeString(link)
        stream.writeString(fullLink)
        stream.writeString(thumbLink)
        stream.writeInt32(dirId)
        stream.writeDouble(ratio)
        stream.writeInt32(height)
        stream.writeInt32(width)
        stream.writeInt32(mType)
        stream.writeBool(isMy)
        stream.writeString(fileURL)
        stream.writeString(showLink)
        stream.writeString(previewToken)
        stream.writeBool(hidden)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): PictureModel {
        super.unpack(stream, readConstructor, exception)
        // Reads must follow pack's order exactly; each read passes true rather than the exception
        // argument.
        outerId = stream.readInt32(true)
        link = stream.readString(true)
        fullLink = stream.readString(true)
        thumbLink = stream.readString(true)
        dirId = stream.readInt32(true)
        ratio = stream.readDouble(true)
        height = stream.readInt32(true)
        width = stream.readInt32(true)
        mType = stream.readInt32(true)
        isMy = stream.readBool(true)
        fileURL = stream.readString(true)
        showLink = stream.readString(true)
        previewToken = stream.readString(true)
        hidden = stream.readBool(true)
        return this
    }

    object Contract: BaseModel.Contract() {
        const val URL = "URL"
        const val THUMB_LINK = "thumbLink"
        const val FULL_LINK = "fullLink"
        const val LINK = "link"
        const val RATIO = "ratio"
        const val TYPE = "type"
        const val WIDTH = "width"
        const val HEIGHT = "height"
        const val ADULT = "adult"
        const val ID = "nid"
        const val EXT_TYPE = "extType"
        const val VIEWS_CNT = "downloadsCnt"
        const val LIKES_CNT = "likesCnt"
        const val COMMENTS_CNT = "commentCnt"
        const val HIDDEN = "hidden"
        const val SAVE_LINK = "saveLink"
        const val SHOW_LINK = "showLink"
        const val MY = "my"
        const val DIR_ID = "dir_id"
        const val PREVIEW_TOKEN = "preview_token"
        const val VOTING_INFO = "votingInfo"
    }

    /**
     * Key names for like and dislike counts and the user's vote.
     */
    object VotingContract: BaseModel.Contract() {
        const val LIKES = "likes_count"
        const val DISLIKES = "dislikes_count"
        const val VOTE = "vote"
    }

    constructor(data: String?) : super(data) {}
    constructor(attributes: JSONObject?) : super(attributes) {}
    constructor() {}

    companion object {
        /**---------[ HELPERS ]-----------*/
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<PictureModel>()
    }
}
