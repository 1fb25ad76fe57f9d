/*
 * Holds the download options for a file: lists of bitrate and resolution links, single download,
 * JAD and purchase links, a label, URLs, a show-links flag and a blocked-by-rights-owners message.
 * Each field is tagged with its JSON key from Contract. The JSON constructor and setAttributes
 * both hand the object to BaseModel. init supplies defaults so the two lists start empty rather
 * than null. The blocked message is read through getHtml using the private field's name, and
 * CREATOR lets the model travel as a Parcelable.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

class DownloadBoxModel : BaseModel {

    /** download by bitrate, list of LinkModel */
    @ModelField(json = DownloadBoxModel.Contract.DOWNLOAD_BY_BITRATE)
    var bitrates: ArrayList<LinkModel>? = null; private set

    // contract properties

    /** download by JAD link, model LinkModel */
    @ModelField(json = DownloadBoxModel.Contract.DOWNLOAD_JAD_LINK)
    var downloadJadLink: LinkModel? = null; private set

    /** download label, model string */
    @ModelField(json = DownloadBoxModel.Contract.DOWNLOAD_LABEL)
    var downloadLabel: String? = null; private set

    /** download link, model LinkModel */
    @ModelField(json = DownloadBoxModel.Contract.DOWNLOAD_LINK)
    var downloadLink: LinkModel? = null; private set

    /** open URL, model string */
    @ModelField(json = DownloadBoxModel.Contract.OPEN_URL)
    var openURL: String? = null; private set

    /** purchase link, model LinkModel */
    @ModelField(json = DownloadBoxModel.Contract.PURCHASE_LINK)
    var purchaseLink: LinkModel? = null; private set

    /** download by resolution, model VideoResolutionModel */
    @ModelField(json = DownloadBoxModel.Contract.VIDEO_RES)
    var videoRes: ArrayList<VideoResolutionModel>? = null; private set

    @ModelField(json = DownloadBoxModel.Contract.DOWNLOAD_URL)
    private var mDownloadURL: String? = null


    /**
     * @see DownloadBoxModel.Contract.SHOW_LINKS
     */
    @ModelField(json = DownloadBoxModel.Contract.SHOW_LINKS)
    private var mShowLinks: Boolean = false

    /**
     * @see DownloadBoxModel.Contract.BLOCKED_BY_OWNERS_MESSAGE
     */
    @ModelField(json = DownloadBoxModel.Contract.BLOCKED_BY_OWNERS_MESSAGE)
    private var mBBOMessage: String? = null

    /**
     * The outer id is keyed on "nid" here, while ExternalVideoModel uses "id" for the same
     * property.
     */
    @ModelField(json = "nid")
    override var outerId: Int = 0


    /**
     * These strings must match the JSON keys exactly. The annotations above refer to these
     * constants, so editing one changes which JSON value fills that field.
     */
    object Contract : BaseModel.Contract() {
        const val BLOCKED_BY_OWNERS_MESSAGE = "blocked_by_rights_owners"
        const val DOWNLOAD_BY_BITRATE = "downloadByBitrate"
        const val DOWNLOAD_JAD_LINK = "downloadJadLink"
        const val DOWNLOAD_LABEL = "downloadLabel"
        const val DOWNLOAD_LINK = "downloadLink"
        const val DOWNLOAD_URL = "downloadURL"
        const val OPEN_URL = "openURL"
        const val PURCHASE_LINK = "purchaseLink"
        const val SHOW_LINKS = "showLinks"
        const val VIDEO_RES = "videoRes"
    }


    /**
     * Base defaults are applied first and then overridden: outer id -1, empty videoRes and
     * bitrates lists, showLinks false and an empty blocked message. This lets callers iterate the
     * lists without null checks.
     */
    public override fun init() {
        super.init()

        setOuterId(-1)
        videoRes = ArrayList()
        bitrates = ArrayList()
        mShowLinks = false
        mBBOMessage = ""
    }

    // \region [getters & setters]

    val blockedMessage: CharSequence
        get() = getHtml(DownloadBoxModel::mBBOMessage.name)


    /**
     * Exposes the private showLinks flag, which is false after init.
     */
    fun showLinks(): Boolean {
        return mShowLinks
    }

    // \endregion

    constructor() : super()

    constructor(attributes: JSONObject) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * Delegates all parsing to BaseModel and returns this, so the call can be chained.
     */
    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        return this
    }



    /**
     * CREATOR is exposed as a static JVM field, because Android's Parcelable mechanism looks it up
     * by that name when recreating a DownloadBoxModel from a Parcel.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<DownloadBoxModel>()
    }
}
