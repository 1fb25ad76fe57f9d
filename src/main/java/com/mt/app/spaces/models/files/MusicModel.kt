/*
 * Represents a playable audio file whose fields come from JSON or from a binary stream, and which
 * relays playback events to a view. JSON is read through the ModelField-annotated fields and then
 * through commonAttributes, which adds the nested "player" values, duration fallbacks, the play
 * URL and a filename title. pack and unpack write and read the same fields in one fixed order.
 * Playback time, buffering and state changes are mirrored onto a weakly held IMusicView and then
 * passed to MusicTrackModel. Equality and hashing rest on the outer id, with attachId also
 * compared when both sides are MusicModel.
 */
package com.mt.app.spaces.models.files

import android.net.Uri
import android.os.Parcelable
import android.util.Log

import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.media.AudioCenter
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import com.mt.app.spaces.views.files.IMusicView

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class MusicModel : MusicTrackModel {
    /**
     * JSON keys bound through the ModelField annotations below; commonAttributes also looks up
     * COVER and DOWNLOAD_URL inside the nested "player" object.
     */
    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val LINK = "link"
        const val TITLE = "title"
        const val TINY_THUMB_LINK = "tinyThumbLink"
        const val THUMB_LINK = "thumbLink"
        const val DURATION = "duration"
        const val ALBUM = "album"
        const val ARTIST = "artist"
        const val YEAR = "year"
        const val LIKES_CNT = "likesCnt"
        const val COMMENTS_CNT = "commentsCnt"
        const val SHARES_CNT = "sharesCnt"
        const val DOWNLOADS_CNT = "downloadsCnt"
        const val COVER = "cover"
        const val PREVIEW = "preview"

        const val DOWNLOAD_URL = "download_url"
    }

    companion object {

        /**
         * Android finds this static field by name to rebuild the model from a Parcel, so it must
         * stay a JvmField.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MusicModel>()
    }

    /**
     * Compared in equals together with the outer id, so two models for the same file with
     * different attachId values are not equal.
     */
    var attachId = -1

    /**
     * Derived from url on every read; assigning a Uri stores its string form back into url.
     */
    var uri: Uri
        get() = Uri.parse(url)
        set(value) {
            url = value.toString()
        }

    @ModelField(json = Contract.ID)
    private var mId: Int = 0

    /**
     * Returns this so calls can be chained; the stored value is rendered as HTML later by
     * getTitle.
     */
    fun setTitle(string: String): MusicModel {
        this.mTitle = string
        return this
    }

    @ModelField(json = Contract.LINK) override var url: String? = null
        private set

    @BaseModel.HTML
    @ModelField(json = Contract.TITLE)
    private var mTitle: String? = null

    /**
     * The field is passed to getHtml by its name as a string, so renaming mTitle means changing
     * this string too.
     */
    override fun getTitle(): String {
        return getHtml("mTitle").toString()
    }

    @ModelField(json = Contract.THUMB_LINK)
    var albumPicture: String? = null
        private set

    @ModelField(json = Contract.TINY_THUMB_LINK)
    var albumTinyPicture: String? = null
        private set

    /**
     * Overwritten with the player-reported total in onTimeChangedListener; getAttributes writes it
     * divided by 1000, so 185000 becomes 185.
     */
    @ModelField(json = Contract.DURATION) override var duration = 0L
        private set

    @BaseModel.HTML
    @ModelField(json = Contract.ALBUM)
    private var mAlbum: String? = null

    @BaseModel.HTML
    @ModelField(json = Contract.ARTIST) private var mArtist: String? = null

    override fun getArtist(): String {
        return getHtml("mArtist").toString()
    }

    @ModelField(json = Contract.YEAR)
    var year: Int = 0
        private set

    @ModelField(json = Contract.COMMENTS_CNT)
    var commentsCnt: Int = 0
        private set

    @ModelField(json = Contract.SHARES_CNT)
    var sharesCnt: Int = 0
        private set

    @ModelField(json = Contract.DOWNLOADS_CNT)
    var downloadsCnt: Int = 0
        private set

    @ModelField(json = Contract.DOWNLOAD_URL)
    var downloadURL: String? = null
        private set

    @ModelField(json = Contract.COVER)
    override var cover: String? = null
        private set

    @ModelField(json = Contract.LIKES_CNT)
    var likesCnt: Int = 0
        private set

    /**
     * Optional; pack and unpack write a boolean flag first to mark whether it is present.
     */
    @ModelField(json = Contract.PREVIEW)
    var previewPictureModel: PreviewPictureModel? = null

    /**
     * Last playback position reported by onTimeChangedListener; pack does not write it.
     */
    @ModelField
    private var mPosition: Int = 0

    /**
     * init seeds it with this model alone; setAttachmentsWrapper replaces its contents.
     */
    @ModelField
    var playlist: ArrayList<MusicModel>? = null
        private set

    /**
     * Clears the playlist in place and refills it with the audio of each music attachment in list
     * order, skipping other attachment types. The playlist must already exist and each music
     * attachment must carry audio, or the non-null assertions throw.
     */
    fun setAttachmentsWrapper(mAttachmentsWrapper: AttachmentsWrapper) {
        playlist!!.clear()
        for (item in mAttachmentsWrapper.list) {
            if (item is AttachModel.MusicAttachModel) {
                playlist!!.add(item.audio!!)
            }
        }
    }

    /**
     * Held weakly so the model does not keep a view alive; each use calls get() again because the
     * view may be collected between calls.
     */
    private var mView = WeakReference<IMusicView?>(null)

    /**
     * The base constructor fills the annotated fields; commonAttributes then adds the
     * player-specific values.
     */
    constructor(attributes: JSONObject) : super(attributes) {
        commonAttributes(attributes)
    }

    constructor()

    /**
     * Resets every field to an empty string, zero or null, and starts the playlist with this model
     * as its only entry.
     */
    override fun init() {
        super.init()
        url = ""
        mTitle = ""
        albumPicture = ""
        albumTinyPicture = ""
        duration = 0
        mAlbum = ""
        mArtist = ""
        year = 0
        playlist = ArrayList()
        playlist!!.add(this)
        commentsCnt = 0
        sharesCnt = 0
        downloadsCnt = 0
        downloadURL = ""
        previewPictureModel = null
    }

    fun getView(): IMusicView? = mView.get()

    fun setView(value: IMusicView?) {
        mView = WeakReference(value)
    }

    /**
     * The view is told the new state even when the base setter returned early because the state
     * was unchanged.
     */
    override var state: Int
        get() = super.state
        set(value) {
            super.state = value
            if (mView.get() != null) {
                mView.get()!!.setState(value)
            }
        }

    /**
     * Duration and position are stored on every call, but the view is updated only while
     * AudioCenter reports this track as playing; the base call then updates the activity's
     * extended view and AudioCenter.
     */
    public override fun onTimeChangedListener(cur: Int, total: Int) {
        duration = total.toLong()
        mPosition = cur
        if (AudioCenter.getInstance().isPlaying(this)) {
            if (mView.get() != null) {
                mView.get()!!.setTotal(total)
            }
            if (mView.get() != null) {
                mView.get()!!.setPosition(cur)
            }
        }
        super.onTimeChangedListener(cur, total)
    }

    /**
     * Turns a percentage into a position on the duration scale, computed as a Long before
     * narrowing: duration 200000 at 25 percent gives 50000. Skipped while duration is 0.
     */
    override fun onBufferingUpdate(percent: Int) {
        super.onBufferingUpdate(percent)
        if (mView.get() != null && duration != 0L) {
            mView.get()!!.setBuffered((duration * percent / 100).toInt())
        }
    }

    override fun setAttributes(json: JSONObject): MusicModel {
        super.setAttributes(json)
        commonAttributes(json)
        return this
    }

    /**
     * Replaces the duration key with whole units of 1000 by integer division, so 185999 becomes
     * 185; a JSONException is only printed.
     */
    override fun getAttributes(): JSONObject {
        val json = super.getAttributes()
        try {
            json.put(Contract.DURATION, duration / 1000)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return json
    }

    /**
     * Reads fields in exactly the order pack writes them, so any change here must be matched in
     * pack. The preview is read only when its flag is true, and the trailing int32 is read and
     * discarded.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): MusicModel {
        super.unpack(stream, readConstructor, exception)
        mId = stream.readInt32(exception)
        url = stream.readString(exception)
        mTitle = stream.readString(exception)
        albumPicture = stream.readString(exception)
        albumTinyPicture = stream.readString(exception)
        duration = stream.readInt64(exception)
        mAlbum = stream.readString(exception)
        mArtist = stream.readString(exception)
        year = stream.readInt32(exception)
        commentsCnt = stream.readInt32(exception)
        sharesCnt = stream.readInt32(exception)
        downloadsCnt = stream.readInt32(exception)
        downloadURL = stream.readString(exception)
        if (stream.readBool(exception)) {
            previewPictureModel = PreviewPictureModel().unpack(stream, true, exception)
        }
        stream.readInt32(exception) //0
        return this
    }

    /**
     * Writes in the order unpack reads. cover, likesCnt, attachId, position and playlist are not
     * written. The trailing 0 keeps the layout that unpack expects.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): MusicModel {
        super.pack(stream, constructor)
        stream.writeInt32(mId)
        stream.writeString(url)
        stream.writeString(mTitle)
        stream.writeString(albumPicture)
        stream.writeString(albumTinyPicture)
        stream.writeInt64(duration)
        stream.writeString(mAlbum)
        stream.writeString(mArtist)
        stream.writeInt32(year)
        stream.writeInt32(commentsCnt)
        stream.writeInt32(sharesCnt)
        stream.writeInt32(downloadsCnt)
        stream.writeString(downloadURL)
        if (previewPictureModel == null) {
            stream.writeBool(false)
        } else {
            stream.writeBool(true)
            previewPictureModel!!.pack(stream)
        }
        stream.writeInt32(0)
        return this
    }

    /**
     * Backed by mId, which JSON fills from the "nid" key.
     */
    override var outerId: Int
        get() = this.mId
        set(value) {
            mId = value
        }

    /**
     * When a "player" object exists, duration comes from its durationValue, else duration_value,
     * else 0, even if a value was set before. Cover and download URL change only when present and
     * not JSON null. Without "player", the top-level durationValue is used, then duration_value.
     * playURL replaces url, and filename is used only when the title is exactly the empty string.
     * A JSONException skips all remaining steps and is logged.
     */
    private fun commonAttributes(json: JSONObject) {
        try {
            var isExist = false
            if (json.has("player")) {
                val playerObject = json.getJSONObject("player")
                duration = playerObject.optLong("durationValue", playerObject.optLong("duration_value"))

                if (playerObject.has(Contract.COVER)) if (!playerObject.isNull(Contract.COVER)) cover = playerObject.optString("cover")
                if (playerObject.has(Contract.DOWNLOAD_URL)) if (!playerObject.isNull(Contract.DOWNLOAD_URL)) downloadURL = playerObject.optString("download_url")

                isExist = true
            }
            if (!isExist) {
                if (json.has("durationValue"))
                    duration = json.getLong("durationValue")
                else if (json.has("duration_value"))
                    duration = json.getLong("duration_value")
            }
            if (json.has("playURL")) {
                url = json.getString("playURL")
            }
            if ("" == mTitle && json.has("filename")) {
                mTitle = json.getString("filename")
            }
        } catch (e: JSONException) {
            Log.e("ERROR", e.toString())
        }

    }

    /**
     * Derived only from the outer id, so models with the same id but different attachId share a
     * hash.
     */
    override fun hashCode(): Int {
        return getOuterId().hashCode()
    }

    /**
     * A SiteTrackModel is compared by hash codes alone, while another MusicModel must also have
     * the same attachId.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SiteTrackModel)
            return other.hashCode() == hashCode()
        if (other is MusicModel) {
            return other.hashCode() == hashCode() && attachId == other.attachId
        }
        return false
    }

    override fun clone(): Any {
        return super.clone()
    }
}
