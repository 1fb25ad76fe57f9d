/*
 * Describes a picked file, either from the server as JSON or local as a Uri string. The server URL
 * has its query string removed both when JSON is applied and when url is set. previewUri picks the
 * image source: the local Uri first, then a name.ext path for types 5 and 6, then the server
 * previewURL. localUri is kept as a string so that it can be stored in a @ModelField.
 */
package com.mt.app.spaces.models.files.pick

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

class FilePickModel : BaseFilePickModel {

    @ModelField(json = "previewURL") var previewUrl: String? = null
    @ModelField(json = "fileext") var ext: String? = null
    @ModelField(json = "adult") var isAdult: Boolean = false
    @ModelField(json = "blocked") var isBlocked: Boolean = false
    @ModelField(json = "commentsCnt") var commentsCnt: Int = 0
    @ModelField(json = "downloadsCnt") var downloadsCnt: Int = 0
    @ModelField(json = "sharesCnt") var sharesCnt: Int = 0
    @ModelField(json = "filename") @BaseModel.HTML private var mName: String? = null
    @ModelField(json = "ratio") var ratio: Double = 0.toDouble()

    @ModelField(json = "URL") private var mUrl: String? = null
    /**
     * Holds the Uri as text. The localUri getter parses it each time, and the setter stores
     * toString().
     */
    @ModelField private var mLocalUri: String? = null
    @ModelField(json = "weight") var weight: String? = null

    var localUri: Uri
        get() = Uri.parse(mLocalUri)
        set(localUri) {
            mLocalUri = localUri.toString()
        }

    var name: String
        get() = getHtml("mName").toString()
        set(name) {
            mName = name
        }

    private var mResize = true

    constructor(attributes: JSONObject?) : super(attributes)

    constructor() : super()
    constructor(`in`: Parcel?) : super(`in`)

    /**
     * Example: with an empty local uri, type 5, name "song" and ext "mp3", the result is Uri
     * "song.mp3". With type 1 and no local uri, the previewUrl is parsed.
     */
    val previewUri: Uri
        get() = if (!TextUtils.isEmpty(mLocalUri)) {
            Uri.parse(mLocalUri)
        } else if (listOf<Int>(5, 6).contains(type)) {
            Uri.parse("$name.$ext")
        } else {
            Uri.parse(previewUrl)
        }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    var url: String?
        get() = mUrl
        set(url) {
            // "\\?.*" matches from the first '?' to the end, so "a.jpg?size=2" becomes "a.jpg". A
            // null url stores null.
            var fileURL = url?.replaceFirst("\\?.*".toRegex(), "")
            mUrl = fileURL
        }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        // Applies the setter's query stripping to the URL loaded from JSON, and skips null or
        // empty values.
        if (!TextUtils.isEmpty(mUrl)) {
            mUrl = mUrl!!.replaceFirst("\\?.*".toRegex(), "")
        }
        return this
    }

    /**
     * Empty strings rather than null, so the TextUtils.isEmpty checks and the string concatenation
     * in previewUri see "" by default.
     */
    override fun init() {
        super.init()
        mUrl = ""
        isAdult = false
        isBlocked = false
        commentsCnt = 0
        downloadsCnt = 0
        sharesCnt = 0
        previewUrl = ""
        ext = ""
        mName = ""
        weight = ""
        mLocalUri = ""
    }

    /**
     * Returns this, so the call can be chained.
     */
    fun resize(b: Boolean):FilePickModel{
        mResize = b
        return this
    }

    object Contract : BaseFilePickModel.Contract() {
        const val URL = "URL"
        const val PREVIEW_URL = "previewURL"
        const val FILEEXT = "fileext"
        const val WEIGHT = "weight"
        const val FILENAME = "filename"
        const val ADULT = "adult"
        const val BLOCKED = "blocked"
        const val TYPE = "type"
        const val COMMENTS_CNT = "commentsCnt"
        const val DOWNLOADS_CNT = "downloadsCnt"
        const val SHARES_CNT = "sharesCnt"
        const val RATIO = "ratio"
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FilePickModel>()
    }
}
