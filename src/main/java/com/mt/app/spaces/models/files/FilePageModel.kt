/*
 * Holds one file's page data, parsed from a JSON object, and turns it into a view and a list of
 * row actions. Most fields carry a @ModelField annotation that ties them to a Contract key.
 * setAttributes first defers to the base class and then handles by hand the keys that no field
 * names: the sz dir list and the player. After that it copies the slider's paging data onto the
 * preview. init must have filled the list fields before setAttributes appends to them. The
 * complaint, hide and open actions change the hidden flag on the preview and player objects this
 * model shares with its view.
 */
package com.mt.app.spaces.models.files

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.util.Log
import android.view.View

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.fragments.ComplainFragment
import com.mt.app.spaces.models.ActionBarInfoModel
import com.mt.app.spaces.models.ActionBarModel
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.MessageBoxModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.models.files.dir.DirInlineModel
import com.mt.app.spaces.views.files.FilePageView

import java.io.IOException
import java.io.InputStream
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Page model for a single file: media metadata, owner widgets, preview and slider, download box,
 * links, messages and the menu actions built from them.
 */
class FilePageModel : BaseModel {
    @ModelField
    var commentType = 0

    @ModelField(json = Contract.ID)
    override var outerId = 0

    // Action bar
    @ModelField(json = Contract.ACTION_BAR)
    var actionBarModel: ActionBarModel? = null
        private set
    @ModelField(json = Contract.ACTION_BAR_INFO)
    var actionBarInfoModel: ActionBarInfoModel? = null
        private set

    @ModelField(json = Contract.TYPE)
    var type = 0
        private set
    @BaseModel.HTML
    @ModelField(json = Contract.NAME)
    private var mName: String? = null
    @ModelField(json = Contract.ALBUM)
    private var mAlbum: String? = null
    @ModelField(json = Contract.ALBUM_URL)
    var albumURL: String? = null
        private set
    @ModelField(json = Contract.ARTIST)
    private var mArtist: String? = null
    @ModelField(json = Contract.ARTIST_URL)
    var artistURL: String? = null
        private set
    @ModelField(json = Contract.TITLE)
    private var mTitle: String? = null
    @ModelField(json = Contract.COMPAT)
    var compat: String? = null
        private set
    @ModelField(json = Contract.EXT)
    var ext: String? = null
        private set
    @ModelField(json = Contract.EXT_TYPE)
    var extType = 0
        private set
    @ModelField(json = Contract.DESCR)
    var descr: String? = null
        private set
    @ModelField(json = Contract.ICON)
    var icon: String? = null
        private set
    @ModelField(json = Contract.CTIME)
    var cTime: String? = null
        private set
    @ModelField(json = Contract.DIR_CAPTION)
    var dirCaption: String? = null
        private set
    // File owner persona
    @ModelField(json = Contract.OWNER)
    var ownerModel: AuthorUserModel? = null
        private set
    @ModelField(json = Contract.CHECKED_USER)
    var checkedUser: AuthorUserModel? = null
        private set
    // File preview model
    @ModelField(json = Contract.SLIDER)
    var sliderModel: FileSliderModel? = null
        private set
    @ModelField(json = Contract.PREVIEW)
    var previewModel: FilePreviewModel? = null
        private set

    // Audio track
    @ModelField(json = Contract.TRACK_URL)
    var trackURL: String? = null
        private set

    // Widget model of the file's parent dir
    @ModelField(json = Contract.DIR_WIDGET)
    var dirModel: DirInlineModel? = null
        private set

    /**
     * Has no Contract key, so setAttributes fills it by hand from the SZ_DIRS array; read it
     * through sZDirs.
     */
    @ModelField
    private var szDirs: MutableList<LinkModel>? = null

    /**
     * Built in setAttributes from the PLAYER object through Toolkit.getAttachmentFromMail, not
     * read straight from a key.
     */
    @ModelField
    var playerModel: AttachModel? = null
        private set

    @ModelField(json = Contract.DOWNLOAD_BOX)
    var downloadBox: DownloadBoxModel? = null
        private set

    @ModelField(json = Contract.CHANGE_SZ_URL)
    var changeSZURL: LinkModel? = null
        private set

    @ModelField(json = Contract.ADD_SZ_URL)
    var addSZURL: LinkModel? = null
        private set

    @ModelField(json = Contract.UNSHARE_URL)
    var unshareURL: LinkModel? = null
        private set

    @ModelField(json = Contract.MESSAGES)
    var messages: ArrayList<MessageBoxModel>? = null
        private set
    /**
     * Raw flag from the server; isAdult reads it as a count, so any positive value means adult.
     */
    @ModelField(json = Contract.ADULT)
    private var adult = 0
    @ModelField
    var readURL: String? = null

    constructor() {}
    constructor(attributes: JSONObject?) : super(attributes) {}

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Builds a fresh FilePageView on each call and binds it to this model, so every view shares
     * the same model state.
     */
    public override fun display(context: Context): View {
        val result = FilePageView(context)
        result.setModel(this)
        return result
    }

    /**
     * Each getter passes the private field's name as a string, so that string must match the
     * declared field name.
     */
    val name: String
        get() = getHtml("mName").toString()
    val album: String
        get() = getHtml("mAlbum").toString()
    val artist: String
        get() = getHtml("mArtist").toString()
    val title: String
        get() = getHtml("mTitle").toString()

    val sZDirs: List<LinkModel>?
        get() = szDirs

    /**
     * Loads the icon from the app assets rather than the network; reading it can throw.
     */
    @get:Throws(IOException::class)
    val iconDrawable: Drawable
        get() {
            // With the default icon "bin" set in init, this opens "files/bin_2x.png". A null icon
            // gives "files/null_2x.png" through Kotlin string concatenation, and a missing asset
            // throws IOException.
            val ims: InputStream = SpacesApp.getInstance().assets.open("files/" + icon + "_2x.png")
            // use closes the stream even when decoding fails; the !! throws if createFromStream
            // cannot decode the image.
            return ims.use { Drawable.createFromStream(it, null)!! }
        }

    /**
     * The complaint action always comes first. Hide or Open is added only when a preview exists,
     * and which one depends on the preview's current hidden flag. Without a preview the list holds
     * just the complaint.
     */
    fun getItemActions(hideProcessor: AttachModel.HideProcessor): MutableList<ItemAction> {
        val actions = ArrayList<ItemAction>()
        actions.add(ItemAction()
                .setName(SpacesApp.s(R.string.complaint))
                .setIcon(R.drawable.ic_complaint)
                .setTextColor(R.color.red_to_black)
                .setRun {
                    // Reasons are fetched per file type before the complaint form opens; the form
                    // gets type, outerId and an empty ApiParams.
                    ComplainController.getReasons(type) { reasons: ArrayList<ComplainController.Reason> ->
                        ComplainFragment.setupAndShow(
                            type, outerId, reasons, ApiParams()) {
                            // After a complaint the file is hidden locally, both preview and
                            // player, and only then is the caller told through onHide.
                            if (previewModel != null) {
                                previewModel!!.hidden = true
                            }
                            if (playerModel != null) {
                                playerModel!!.hidden = true
                            }
                            hideProcessor.onHide()
                        }
                    }
                })
        // Open is offered while hidden and Hide while visible. Both read the flag when the list is
        // built, so a list built before a toggle shows the old choice.
        if (previewModel != null) {
            if (previewModel!!.hidden) {
                actions.add(ItemAction()
                        .setName(SpacesApp.s(R.string.open))
                        .setIcon(R.drawable.ic_eye)
                        .setTextColor(R.color.grey_to_black)
                        .setRun {
                            // The server call runs first; only its callback clears the flags and
                            // calls onOpen.
                            FilesController.revealFile(type, outerId) {
                                if (previewModel != null) {
                                    previewModel!!.hidden = false
                                }
                                if (playerModel != null) {
                                    playerModel!!.hidden = false
                                }
                                hideProcessor.onOpen()
                            }
                        })
            } else {
                actions.add(ItemAction()
                        .setName(SpacesApp.s(R.string.hide))
                        .setIcon(R.drawable.ic_no_eye)
                        .setTextColor(R.color.grey_to_black)
                        .setRun {
                            // Mirrors the open branch: the server hides the file, then the
                            // callback sets hidden on preview and player and calls onHide.
                            FilesController.hideFile(type, outerId) {
                                if (previewModel != null) {
                                    previewModel!!.hidden = true
                                }
                                if (playerModel != null) {
                                    playerModel!!.hidden = true
                                }
                                hideProcessor.onHide()
                            }
                        })
            }
        }
        return actions
    }

    /**
     * For example, adult = 1 gives true, and 0 or a negative number gives false.
     */
    val isAdult: Boolean
        get() = adult > 0

    /**
     * Resets every field to an empty default before parsing. szDirs and messages become empty
     * lists, so setAttributes can append to them without a null check.
     */
    public override fun init() {
        super.init()
        // Copies the current type into outerId and then zeroes type, so outerId ends up equal to
        // whatever type held before this call.
        outerId = type
        type = 0
        mName = ""
        ext = ""
        // Default icon name, used by iconDrawable to build the asset path when the JSON gives no
        // icon.
        icon = "bin"
        cTime = ""
        dirCaption = ""
        ownerModel = null
        checkedUser = null
        sliderModel = null
        previewModel = null
        dirModel = null
        szDirs = ArrayList()
        downloadBox = null
        changeSZURL = null
        addSZURL = null
        unshareURL = null
        messages = ArrayList()
    }

    /**
     * The base class runs first, so previewModel and sliderModel are already filled when the
     * slider data is copied at the end. Any JSONException is caught and logged, and the model is
     * still returned, possibly only partly filled.
     */
    public override fun setAttributes(attributes: JSONObject): BaseModel {
        super.setAttributes(attributes)
        try {
            if (attributes.has(Contract.SZ_DIRS) &&
                    !attributes.isNull(Contract.SZ_DIRS)) {
                // A JSONException here, such as a non-array value, jumps to the catch block and
                // skips the player and the slider copy as well.
                val szDirs: JSONArray = attributes.getJSONArray(Contract.SZ_DIRS)
                // Each element becomes its own LinkModel and is appended. An empty array adds
                // nothing, and entries already in the list are kept rather than replaced.
                if (szDirs.length() > 0) {
                    for (o in Toolkit.iterateJSONArray(szDirs)) {
                        val szdModel = LinkModel()
                        szdModel.setAttributes(o)
                        // The !! depends on init having set an empty list. A null list would throw
                        // NullPointerException, which the JSONException handler does not catch.
                        this.szDirs!!.add(szdModel)
                    }
                }
            }
            // An explicit JSON null skips the player; a non-object value throws here and the
            // slider copy below is skipped.
            if (attributes.has(Contract.PLAYER) &&
                    !attributes.isNull(Contract.PLAYER)) {
                val player: JSONObject = attributes.getJSONObject(Contract.PLAYER)
                playerModel = Toolkit.getAttachmentFromMail(player)
            }

            // Pass the slider's api params and index to the preview
            val mPreview: FilePreviewModel? = previewModel
            val mSlider: FileSliderModel? = sliderModel
            // The copy happens only when both objects are present, so a preview without a slider
            // keeps its own apiParams and index.
            if (mPreview != null && mSlider != null) {
                mPreview.apiParams = mSlider.apiParams
                mPreview.index = mSlider.index
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "FILE PAGE MODEL ERROR $e")
        }
        return this
    }

    /**
     * JSON keys read from the server's file page object; annotated fields name these constants,
     * and setAttributes reads SZ_DIRS and PLAYER directly.
     */
    object Contract : BaseModel.Contract() {
        const val ID: String = "nid"
        const val TYPE: String = "type"
        const val NAME: String = "filename"
        const val ALBUM: String = "album"
        const val ALBUM_URL: String = "catAlbumURL"
        const val ARTIST: String = "artist"
        const val ARTIST_URL: String = "catArtistURL"
        const val TITLE: String = "title"
        const val COMPAT: String = "compat"
        const val EXT: String = "fileext"
        const val EXT_TYPE: String = "extType"
        const val DESCR: String = "descr"
        const val ICON: String = "icon"
        const val ADULT: String = "adult"
        const val CTIME: String = "ctime"
        const val DIR_CAPTION: String = "dirCaption"
        const val OWNER: String = "owner"
        const val CHECKED_USER: String = "checked_by_user_widget"
        const val SLIDER: String = "sliderW"
        const val PREVIEW: String = "preview"
        const val DIR_WIDGET: String = "dir"
        const val SZ_DIRS: String = "shZDirs"
        const val DOWNLOAD_BOX: String = "downloadBox"
        const val TRACK_URL: String = "catTrackURL"
        const val ACTION_BAR: String = "actionBar"
        const val ACTION_BAR_INFO: String = "actionBarInfo"
        const val CHANGE_SZ_URL: String = "changeShZDirLink"
        const val ADD_SZ_URL: String = "addShZDirLink"
        const val UNSHARE_URL: String = "unshareLink"
        const val MESSAGES: String = "msgs"
        const val PLAYER: String = "player"
    }

    /**
     * Android Parcelable support: CREATOR rebuilds FilePageModel instances from a Parcel through
     * the shared PJModel factory.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<FilePageModel>()
    }
}
