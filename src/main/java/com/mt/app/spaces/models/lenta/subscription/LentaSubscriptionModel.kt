/*
 * Represents one feed subscription entry and moves it between server JSON, a binary stream and a
 * stored database row. The base class holds the id, author type, author id and settings URL, and
 * subclasses append their own fields in pack and unpack after these, so each pair must read in the
 * order it writes. getEntity packs the model into a byte array kept with the author type and list
 * type. fromEntity passes that author type to getModelByType to pick the subclass before unpacking
 * the bytes. save and saveMany insert entities through the app's DAO and report a failure as
 * false.
 */
package com.mt.app.spaces.models.lenta.subscription

import android.content.Context
import android.os.Parcelable
import android.util.Log
import android.view.View
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.room.LentaSubscribeEntity
import org.json.JSONObject

open class LentaSubscriptionModel : BaseModel() {

    /**
     * Backing storage for outerId; init sets it to -1 for an entry that has no id yet.
     */
    @ModelField(json = Contract.ID) private var nid = 0
    @ModelField(json = Contract.AUTHOR_TYPE) var authorType = 0
        /**
         * JvmName renames the generated getter so it does not clash on the JVM with the explicit
         * getAuthorType() function below.
         */
        @JvmName("authorTypeOf") get
        private set
    @ModelField(json = Contract.AUTHOR_ID) var authorId = 0
        /**
         * Renamed for the same reason, to avoid clashing with getAuthorId().
         */
        @JvmName("authorIdOf") get
        private set

    @ModelField(json = Contract.SETTINGS_URL) var settingsURL: String? = null
        protected set

    /**
     * Held only in memory: neither flag is packed or stored in the entity.
     */
    var isInRecordList = false
    var isInBlockedList = false

    var backListener: View.OnClickListener? = null
        protected set

    /**
     * Not part of the packed bytes; it lives in the entity's own column, written by getEntity and
     * restored through setList in fromEntity.
     */
    var listType = 0

    /**
     * Empty here; subclasses return their HTML-decoded name.
     */
    open val name: CharSequence
        get() = ""

    override var outerId: Int
        get() = nid
        set(outerId) {
            nid = outerId
        }

    /**
     * Only the id and the author fields are compared, so a change in settingsURL or in a subclass
     * field alone does not count as a content change.
     */
    override fun areContentsTheSame(o: Any): Boolean {
        if (o !is LentaSubscriptionModel)
            return false

        return getOuterId() == o.getOuterId() && authorId == o.authorId && authorType == o.authorType
    }

    /**
     * Example: ids 5 and 9 give 9.compareTo(5) = 1, so the entry with id 9 sorts first. If either
     * id is -1 or 0, the order falls back to author type and then author id, both descending.
     * Objects of other types compare as equal.
     */
    override fun compareTo(another: SortedModel?): Int {
        if (another is LentaSubscriptionModel) {
            // Known ids take precedence, newer ones first
            if (getOuterId() != -1 && another.getOuterId() != -1 && getOuterId() != 0 && another.getOuterId() != 0)
                return another.getOuterId().compareTo(getOuterId())

            val result = another.authorType.compareTo(authorType)
            return if (result == 0) another.authorId.compareTo(authorId) else result
        }

        return 0
    }

    /**
     * -1 for outerId and authorId marks values not yet known, and a -1 id sends compareTo into its
     * author-based branch.
     */
    override fun init() {
        super.init()
        setOuterId(-1)
        authorType = 0
        authorId = -1
        settingsURL = ""
    }

    /**
     * Writes the four base fields after the superclass data; unpack reads them back in this same
     * order, and subclasses append their fields after them.
     */
    override fun pack(stream: AbstractSerializedData, constructor: Int): LentaSubscriptionModel {
        super.pack(stream, constructor)
        stream.writeInt32(getOuterId())
        stream.writeInt32(authorType)
        stream.writeInt32(authorId)
        stream.writeString(settingsURL)

        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): LentaSubscriptionModel {
        super.unpack(stream, readConstructor, exception)
        setOuterId(stream.readInt32(true))
        authorType = stream.readInt32(true)
        authorId = stream.readInt32(true)
        settingsURL = stream.readString(true)

        return this
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    /**
     * The base type has no view; subclasses that can be shown override this.
     */
    override fun display(context: Context): View? {
        return null
    }

    fun getAuthorType(): Int {
        return authorType
    }

    fun setList(type: Int) {
        listType = type
    }

    fun getAuthorId(): Int {
        return authorId
    }

    override fun setAttributes(json: JSONObject): LentaSubscriptionModel {
        super.setAttributes(json)
        return this
    }

    fun setBackClickListener(backListener: View.OnClickListener?) {
        this.backListener = backListener
    }

    object Contract : BaseModel.Contract() {
        const val ID = "nid"
        const val AUTHOR_TYPE = "author_type"
        const val AUTHOR_ID = "author_id"

        const val SETTINGS_URL = "settingsURL"
    }

    /**
     * Needs a logged-in user, because the user id is taken with !!. If packing fails, the error is
     * logged and the entity is returned without data; the finally block returns the buffer to the
     * pool in every case.
     */
    fun getEntity(): LentaSubscribeEntity {
        val entity = LentaSubscribeEntity()
        entity.id = getOuterId().toLong()
        entity.userId = SpacesApp.instance.user!!.userId.toLong()
        entity.listType = listType
        entity.authorType = authorType

        val buff = buffersStorage.getFreeBuffer(objectSize)

        try {
            pack(buff!!)
            entity.data = buff.array()
        } catch (e: Exception) {
            Log.e("ERROR", "ERROR, WHILE MAKE LENTA SUBSCRIBE ENTITY $e")
        } finally {
            buffersStorage.reuseFreeBuffer(buff)
        }

        return entity
    }

    /**
     * Returns false instead of throwing when building or inserting the entity fails.
     */
    override fun save(): Boolean {
        try {
            SpacesApp.base().lentaSubscribeDao().insert(getEntity())
            return true
        } catch (e: Exception) {
            Log.e("ERROR", "LENTA SUBSCRIBE SAVE ERROR $e")

            return false
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<LentaSubscriptionModel>()

        /**
         * Returns null for any code not listed, so callers must handle an unknown author type.
         */
        fun getModelByType(authorType: Int): LentaSubscriptionModel? {
            // Author type codes as sent by the server
            when (authorType) {
                1, 2, 3, 24 ->
                    return DirLentaSubscriptionModel()

                10 ->
                    return CommLentaSubscriptionModel()

                11 ->
                    return UserLentaSubscriptionModel()

                39 ->
                    return SharedZoneLentaSubscriptionModel()

                81 ->
                    return BlogsChannelLentaSubscriptionModel()

                73 ->
                    return AppLentaSubscriptionModel()
            }

            return null
        }

        /**
         * The author type comes from its own column so the subclass can be chosen before the bytes
         * are read; a code unknown to getModelByType makes the !! throw. unpack then overwrites
         * the id with the packed one, while listType comes only from the entity.
         */
        fun fromEntity(entity: LentaSubscribeEntity): LentaSubscriptionModel {
            val model = getModelByType(entity.authorType)!!

            model.setOuterId(entity.id.toInt())
            model.setList(entity.listType)
            model.unpack(ByteBufferDesc(entity.data))

            return model
        }

        /**
         * All entities are built in the loop before the try and are inserted in one call. An
         * exception from getEntity is therefore not caught here; only an insert failure becomes
         * false.
         */
        fun saveMany(objects: List<LentaSubscriptionModel>): Boolean {
            var list: MutableList<LentaSubscribeEntity> = mutableListOf()

            for (item in objects)
                list.add(item.getEntity())

            try {
                SpacesApp.base().lentaSubscribeDao().insert(list)
                return true
            } catch (e: Exception) {
                Log.e("ERROR", "LENTA SUBSCRIBE SAVE MANY ERROR $e")
            }

            return false
        }
    }
}
