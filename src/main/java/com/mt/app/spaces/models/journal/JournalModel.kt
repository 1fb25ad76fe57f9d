/*
 * Models one journal event: it is filled from JSON by setAttributes, rendered by JournalView,
 * ordered by a sort value and cached in the database as a JournalRecordEntity. Conversion to and
 * from that entity goes through pack and unpack, which write and read twenty fields in one fixed
 * order into a byte array stored as entity.data. outerId, mode, filter and answerCnt are also
 * copied into separate entity columns, and fromEntity reapplies answerCnt from its column after
 * unpacking. getText picks the display text by eventId and answerCnt, and color and icon look up
 * JournalConst tables by mColorType and eventId.
 */
package com.mt.app.spaces.models.journal

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.util.ObjectsCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.JournalConst
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.room.JournalRecordEntity
import com.mt.app.spaces.views.journal.JournalView
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class JournalModel : BaseModel() {

    @ModelField(json = Contract.ID)
    override var outerId = 0

    @ModelField(json = Contract.EVENT_ID)
    var eventId = 0

    @ModelField(json = Contract.COMMENTS_CNT)
    private var mCommentsCnt = 0

    @ModelField(json = Contract.COLOR_TYPE)
    private var mColorType = 0

    @ModelField(json = Contract.MODE)
    var mode = 0

    @ModelField(json = Contract.FILTER)
    var filter = 0

    @ModelField(json = Contract.TEXT)
    private var mText: String? = null

    @ModelField(json = Contract.NAME)
    private var mName: String? = null

    @BaseModel.HTML
    @ModelField(json = Contract.MESSAGE)
    var message: String? = null
        private set

    @ModelField(json = Contract.URL)
    var URL: String? = null
        private set

    @ModelField(json = Contract.COMMENT_DATE)
    var commentDate: String? = null
        private set

    @ModelField(json = Contract.USER_NAME)
    var userName: String? = null
        private set

    @ModelField(json = Contract.COMMENT_USER_NAME)
    var commentUserName: String? = null
        private set

    @ModelField(json = Contract.COMM_NAME)
    var commName: String? = null
        private set

    @ModelField
    private var mCanOff: Boolean = false

    @ModelField(json = Contract.PREVIEW)
    var previewURL: String? = null
        private set

    @ModelField(json = Contract.ANSWER)
    var answerCnt = 0

    @ModelField(json = Contract.FLAGS)
    var flags = 0
        private set

    @ModelField(json = Contract.OBJECT_DELETED)
    var isObjectDeleted = false
        private set

    // Only stored; sorting uses mSortValue
    override var sortValue = 0.0
        get() = mSortValue.toDouble()
    @ModelField(json = Contract.OLD_ID)
    private var mOldId: Int = 0
    private var mSortValue: Int = 0

    val color: Int
        get() {
            // Entry 1 is the fallback. If mColorType has no entry, the !! on the next lookup
            // throws NullPointerException, which is swallowed, so the fallback color is returned.
            var color = JournalConst.COLOR_TYPE_TO_COLOR[1]!!

            try {
                color = JournalConst.COLOR_TYPE_TO_COLOR[mColorType]!!
            } catch (e: NullPointerException) {
            }

            return color
        }

    val icon: Drawable?
        get() {
            var d: Drawable? = null
            try {
                // When eventId has no entry, the lookup yields null and its string "null" becomes
                // part of the asset name. A missing asset raises IOException, which is swallowed,
                // so icon is then null.
                d = SpacesApp.instance.assets.open("journal/" + JournalConst.EVENT_TO_ICON[eventId].toString() + ".png").use { Drawable.createFromStream(it, null) }
            } catch (e: IOException) {
            }

            return d
        }

    val entity: JournalRecordEntity
        get() {
            return getEntity(0, 0)
        }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * sort and filter are written only into the entity columns. The entity's id, mode and answer
     * come from this model, and the packed fields form entity.data. If packing throws, the error
     * is logged and the entity is returned without data.
     */
    fun getEntity(sort: Int, filter: Int): JournalRecordEntity {
        val entity = JournalRecordEntity()
        entity.id = outerId.toLong()
        // Requires a logged-in user; the !! throws when SpacesApp.instance.user is null.
        entity.tableNumber = SpacesApp.instance.user!!.journalTableNumber
        entity.userId = SpacesApp.instance.user!!.userId.toLong()
        entity.mode = this.mode
        entity.answer = this.answerCnt
        entity.filter = filter
        entity.sort = sort

        // The pooled buffer is sized by objectSize and is handed back to buffersStorage in the
        // finally block, whether or not packing succeeds.
        val buffer = buffersStorage.getFreeBuffer(objectSize)
        try {
            pack(buffer!!)

            entity.data = buffer.array()
        } catch (e: Exception) {
            Log.e("ERROR", "ERROR, WHILE MAKE JOURNAL RECORD ENTITY $e")
        } finally {
            buffersStorage.reuseFreeBuffer(buffer)
        }

        return entity
    }

    override fun compareTo(another: SortedModel?): Int {
        if (another !is JournalModel) {
            return 0
        } else if (outerId == -1 || another.outerId == -1) {
            return 0
        }

        // The arguments are reversed so the order is descending: sort values 10 and 5 give
        // compare(5, 10) = -1, which places 10 first.
        return Integer.compare(another.mSortValue, mSortValue)
    }

    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is JournalModel) {
            return false
        }

        // Only this subset of fields decides whether the content changed. Fields such as eventId,
        // mCommentsCnt and previewURL do not count.
        return answerCnt == o.answerCnt
                && message == o.message
                && mText == o.mText
                && ObjectsCompat.equals(userName, o.userName)
                && ObjectsCompat.equals(commName, o.commName)
                && isObjectDeleted == o.isObjectDeleted
    }

    override fun display(context: Context): View {
        val journalView = JournalView(context)

        journalView.setModel(this)

        return journalView
    }

    fun canOff(): Boolean {
        return mCanOff
    }

    fun getText(textView: TextView): CharSequence {
        // With no answers, events 17 and 16 use a string containing mName, and 19 and 21 use fixed
        // strings. Other event ids fall through to the general cases below.
        if (answerCnt == 0) {
            when (eventId) {
                17 -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_no_shares, mName), textView)
                16 -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_no_likes, mName), textView)
                19 -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_no_subscribes), textView)
                21 -> return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_no_friends), textView)
            }
        }

        // For these ids the text is mText, or the generic comment string when mText is empty,
        // followed by the comment count. For example, empty mText and mCommentsCnt 3 give
        // "<comment> (3)".
        if (listOf(1, 2, 11, 3, 9, 5, 10, 7, 8, 6, 12, 13).contains(eventId)) {
            return Toolkit.prepareTextForView((if (!TextUtils.isEmpty(mText)) mText!! else SpacesApp.s(R.string.comment)) + " (" + mCommentsCnt + ")", textView)
        } else if (listOf(14, 4).contains(eventId)) {
            return Toolkit.prepareTextForView(if (!TextUtils.isEmpty(mText)) mText!! else SpacesApp.s(R.string.comment), textView)
        } else if (eventId == 17 || eventId == 16) {
            return Toolkit.prepareTextForView("$message $mName", textView)
        } else if (eventId == 20) {
            return Toolkit.prepareTextForView(SpacesApp.s(R.string.journal_comm_invite_text, userName, commName), textView)
        }

        // Every other eventId shows message as is; the !! throws if message is null.
        return Toolkit.prepareTextForView(message!!, textView)
    }

    fun setOldId(oldId: Int) {
        mOldId = oldId
    }

    // The old id, when set, takes precedence over the outer id
    override fun hashCode(): Int {
        // An mOldId of 0 or -1 counts as unset. For example, with mOldId -1 and outerId 5 the hash
        // is 27 * 5 = 135, while with mOldId 8 it is 216 whatever outerId is.
        val core = if (mOldId != -1 && mOldId != 0) mOldId else outerId
        return 27 * core
    }

    override fun init() {
        super.init()

        message = ""
        URL = ""
        // Setting outerId and mOldId to -1 marks the model as unloaded, for compareTo and for
        // hashCode's fallback.
        outerId = -1
        mOldId = -1
        mSortValue = -1
        answerCnt = 0
        mCanOff = false
        commentUserName = ""
        commentDate = ""
        mCommentsCnt = 0
        mText = ""
        mName = ""
        eventId = 0
        mColorType = 0
        previewURL = ""
        isObjectDeleted = false
        userName = ""
        commName = ""
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): JournalModel {
        super.pack(stream, constructor)

        // The write order must match unpack exactly, because fields are read back by position.
        // isObjectDeleted is not written, so it does not survive a round trip through the entity.
        stream.writeInt32(outerId)
        stream.writeInt32(eventId)
        stream.writeInt32(mCommentsCnt)
        stream.writeInt32(mColorType)
        stream.writeInt32(mode)
        stream.writeInt32(filter)
        stream.writeString(mText)
        stream.writeString(mName)
        stream.writeString(message)
        stream.writeString(URL)
        stream.writeString(commentDate)
        stream.writeString(commentUserName)
        stream.writeInt32(answerCnt)
        stream.writeBool(mCanOff)
        stream.writeString(previewURL)
        stream.writeInt32(flags)
        stream.writeInt32(mOldId)
        stream.writeInt32(mSortValue)
        stream.writeString(userName)
        stream.writeString(commName)

        return this
    }

    /**
     * Packs the model with sort 0 and filter 0 and inserts it. Any exception from the DAO is
     * logged and reported as false.
     */
    override fun save(): Boolean {
        try {
            SpacesApp.base().journalRecordDao().insert(entity)
        } catch (e: Exception) {
            Log.e("ERROR", "JOURNAL RECORD SAVE ERROR $e")

            return false
        }

        return true
    }

    override fun setAttributes(json: JSONObject): JournalModel {
        super.setAttributes(json)

        try {
            // A non-empty change_mode_link is the only thing that sets mCanOff to true here. It is
            // never reset to false, so stale true values stay unless init runs.
            if (json.has(Contract.CHANGE_MODE_LINK) && !TextUtils.isEmpty(json.getString(Contract.CHANGE_MODE_LINK))) {
                mCanOff = true
            }

            // The deleted flag is set only for values above 0, and never cleared here.
            if (json.has(Contract.OBJECT_DELETED) && json.optInt(Contract.OBJECT_DELETED, 0) > 0) {
                isObjectDeleted = true
            }
        } catch (e: JSONException) {
            Log.e("ERROR", "JOURNAL MODEL $e")
        }

        // The sort key is the outer id, so compareTo orders events by descending id.
        mSortValue = outerId

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): JournalModel {
        super.unpack(stream, readConstructor, exception)

        // Reads the twenty fields in the exact order that pack wrote them, so adding a field
        // requires changing both methods in the same position.
        outerId = stream.readInt32(exception)
        eventId = stream.readInt32(exception)
        mCommentsCnt = stream.readInt32(exception)
        mColorType = stream.readInt32(exception)
        mode = stream.readInt32(exception)
        filter = stream.readInt32(exception)
        mText = stream.readString(exception)
        mName = stream.readString(exception)
        message = stream.readString(exception)
        URL = stream.readString(exception)
        commentDate = stream.readString(exception)
        commentUserName = stream.readString(exception)
        answerCnt = stream.readInt32(exception)
        mCanOff = stream.readBool(exception)
        previewURL = stream.readString(exception)
        flags = stream.readInt32(exception)
        mOldId = stream.readInt32(exception)
        mSortValue = stream.readInt32(exception)
        userName = stream.readString(exception)
        commName = stream.readString(exception)

        return this
    }

    object Contract : BaseModel.Contract() {
        /**
         * JSON keys for the annotated fields. Several differ from the property names: URL reads
         * "link", COMMENT_DATE reads "cool_date", PREVIEW reads "previewURL" and OBJECT_DELETED
         * reads "comment_del".
         */
        const val ID = "id"

        const val TEXT = "text"

        const val MESSAGE = "message"

        const val URL = "link"

        const val CHANGE_MODE_LINK = "change_mode_link"

        const val COMMENTS_CNT = "comments_cnt"

        const val COMMENT_DATE = "cool_date"

        const val COMMENT_USER_NAME = "comment_user_name"

        const val NAME = "name"

        const val EVENT_ID = "event_id"

        const val COLOR_TYPE = "color_type"

        const val MODE = "mode"

        const val FILTER = "filter"

        const val ANSWER = "answer"

        const val FLAGS = "flags"

        const val OLD_ID = "old_id"

        const val USER_NAME = "user_name"

        const val COMM_NAME = "comm_name"

        const val PREVIEW = "previewURL"

        const val OBJECT_DELETED = "comment_del"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        fun fromEntity(entity: JournalRecordEntity): JournalModel {
            val model = JournalModel()
            // outerId, mode and filter are set here, but unpack then overwrites them with the
            // values stored in the data blob. answerCnt is assigned after unpack, so the entity
            // column wins for that field.
            model.outerId = entity.id.toInt()
            model.mode = entity.mode
            model.filter = entity.filter
            model.unpack(ByteBufferDesc(entity.data))
            model.answerCnt = entity.answer

            return model
        }

        /**
         * Builds every entity first and then inserts them in a single DAO call, so one failure
         * returns false for the whole list. An empty list reaches the DAO as an empty insert.
         */
        fun saveMany(objects: List<JournalModel>, sort: Int, filter: Int): Boolean {
            val entities = ArrayList<JournalRecordEntity>()

            for (m in objects) {
                entities.add(m.getEntity(sort, filter))
            }

            try {
                SpacesApp.base().journalRecordDao().insert(entities)
            } catch (e: Exception) {
                Log.e("ERROR", "JOURNAL RECORD SAVE MANY ERROR $e")

                return false
            }

            return true
        }
    }
}
