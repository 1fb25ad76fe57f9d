/*
 * Describes a video from an external source: outer id, video id, source type, title, thumbnail,
 * size and duration. It is read from JSON and also written to and read from a binary
 * AbstractSerializedData stream. Inside the model the duration is scaled by 1000 relative to the
 * JSON value, so setAttributes multiplies and getAttributes divides, each after BaseModel's own
 * pass. pack and unpack must handle the same fields in the same order for a packed model to read
 * back intact. The companion holds a fallback ratio, playback state codes and the Parcelable
 * CREATOR.
 */
package com.mt.app.spaces.models.files

import android.os.Parcelable
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class ExternalVideoModel : BaseModel {

    @ModelField(json = ExternalVideoModel.Contract.DURATION)
    var duration: Long = 0; protected set

    @ModelField(json = ExternalVideoModel.Contract.HEIGHT)
    var height: Int = 0; private set

    @ModelField(json = ExternalVideoModel.Contract.ID)
    override var outerId: Int = 0

    /**
     * The source type code is kept private and is carried only through pack and unpack.
     */
    @ModelField(json = ExternalVideoModel.Contract.SOURCE_TYPE)
    private var mSourceType: Int = 0

    @ModelField(json = ExternalVideoModel.Contract.THUMB_LINK)
    var previewPicture: String? = null; protected set

    @ModelField(json = ExternalVideoModel.Contract.TITLE)
    var title: String? = null; protected set

    @ModelField(json = ExternalVideoModel.Contract.VIDEO_ID)
    var videoId: String? = null; private set

    @ModelField(json = ExternalVideoModel.Contract.WIDTH)
    var width: Int = 0; private set


    object Contract : BaseModel.Contract() {
        const val DURATION = "durationValue"
        const val HEIGHT = "height"
        const val ID = "id"
        const val SOURCE_TYPE = "source_type"
        const val THUMB_LINK = "thumbLink"
        const val TITLE = "filename"
        const val VIDEO_ID = "video_id"
        const val WIDTH = "width"
    }


    /**
     * After the base defaults, init resets title and thumbnail to empty strings and duration to 0.
     * Width, height and the ids keep their declared values.
     */
    override fun init() {
        super.init()

        title = ""
        previewPicture = ""
        duration = 0
    }

    // \region [getters & setters]

    fun setDuration(duration: Long): ExternalVideoModel {
        // Each of these setters returns the model, so duration, title and preview can be set in
        // one chained expression.
        this.duration = duration
        return this
    }

    fun setPreviewPicture(previewPicture: String?): ExternalVideoModel {
        this.previewPicture = previewPicture
        return this
    }

    fun setTitle(title: String?): ExternalVideoModel {
        this.title = title
        return this
    }

    // \endregion

    override fun getAttributes(): JSONObject {
        // The base attributes are built first and the DURATION entry is then overwritten with the
        // scaled-down value. Integer division drops the remainder, so a duration of 90500 is
        // written as 90.
        val attributes = super.getAttributes()
        try {
            attributes.put(ExternalVideoModel.Contract.DURATION, duration / 1000)
        } catch (e: JSONException) {
            // Не обрабатываем
        }

        return attributes
    }

    /**
     * After BaseModel parses, a present durationValue is re-read and multiplied by 1000, so 90
     * becomes 90000. If it cannot be read as a long, the exception is swallowed and duration keeps
     * whatever the base pass left.
     */
    override fun setAttributes(attributes: JSONObject): ExternalVideoModel {
        super.setAttributes(attributes)
        if (attributes.has(ExternalVideoModel.Contract.DURATION)) {
            try {
                duration = attributes.getLong(ExternalVideoModel.Contract.DURATION) * 1000
            } catch (ignored: JSONException) {
            }
        }

        return this
    }

    constructor() : super()

    constructor(attributes: String) : super(attributes)

    constructor(attributes: JSONObject) : super(attributes)

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * After the base data, fields are written in a fixed order: outer id, video id, source type,
     * title, thumbnail, duration. Width and height are not packed, and duration goes out unscaled
     * as a 64-bit value.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): ExternalVideoModel {
        super.pack(stream, constructor)

        stream.writeInt32(getOuterId())
        stream.writeString(videoId)
        stream.writeInt32(mSourceType)
        stream.writeString(title)
        stream.writeString(previewPicture)
        stream.writeInt64(duration)
        return this
    }

    /**
     * Fields are read back in exactly the order pack wrote them, so changing one method without
     * the other shifts every later field. The exception flag is passed to every read.
     */
    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): ExternalVideoModel {
        super.unpack(stream, readConstructor, exception)

        this.setOuterId(stream.readInt32(exception))
        videoId = stream.readString(exception)
        mSourceType = stream.readInt32(exception)
        title = stream.readString(exception)
        previewPicture = stream.readString(exception)
        duration = stream.readInt64(exception)
        return this
    }

    companion object {

        /**
         * The fallback ratio is 4.0 / 3, about 1.333. The floating-point literal keeps it from
         * being integer division, which would give 1.
         */
        const val DEFAULT_RATIO = 4.0 / 3

        /** Видео не запущено */
        const val STATE_PENDING = 0

        /** Видео запущено */
        const val STATE_PLAY = 1

        /** Видео поставлено на паузу */
        const val STATE_PAUSE = 2

        /** Видео остановлено */
        const val STATE_STOP = -1

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ExternalVideoModel>()
    }
}
