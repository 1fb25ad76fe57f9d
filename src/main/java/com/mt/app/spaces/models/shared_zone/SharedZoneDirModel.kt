/*
 * Represents one shared zone directory whose fields come from JSON through ModelField keys. The
 * entity getter packs the whole model into a pooled buffer and stores the bytes beside separate id
 * and parentDir columns. fromEntity reverses this, so pack and unpack must keep one field order.
 * save and saveMany insert entities through the shared zone DAO and report any failure as false
 * instead of throwing. Sorting goes by level unless either side's level is -1.
 */
package com.mt.app.spaces.models.shared_zone

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.room.SharedZoneDirEntity
import com.mt.app.spaces.views.shared_zone.SharedZoneDirView

import java.io.IOException

import org.json.JSONObject

class SharedZoneDirModel : BaseModel {
    @ModelField(json = "id")
    override var outerId = 0

    @ModelField(json = "parent_dir")
    private var mParentDir = 0

    @HTML
    @ModelField(json = "name")
    private var mName = ""

    @ModelField(json = "icon")
    var icon = ""
        private set

    @ModelField(json = "count")
    var count = ""
        private set

    @ModelField(json = "level")
    private var mLevel = 0

    var onClickListener: View.OnClickListener? = null

    constructor() : super()
    constructor(attributes: JSONObject) : this() { setAttributes(attributes) }

    override fun areContentsTheSame(o: Any): Boolean {
        // Compares id, icon, HTML-derived name, count and level. mParentDir is not compared, so
        // two directories that differ only in parent count as having the same contents.
        return if (o !is SharedZoneDirModel) false else outerId == o.outerId
                && TextUtils.equals(icon, o.icon)
                && TextUtils.equals(name, o.name)
                && TextUtils.equals(count, o.count)
                && mLevel == o.mLevel
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun compareTo(another: SortedModel?): Int {
        return if (another is SharedZoneDirModel) {
            // Example: levels 2 and 5 give a negative result by level alone. If either level is
            // -1, ids 10 and 7 are compared instead and give a positive result. Any other model
            // type always compares as -1.
            if (mLevel != -1 && another.mLevel != -1) mLevel.compareTo(another.mLevel) else outerId.compareTo(another.outerId)
        } else -1
    }

    override fun display(context: Context): View {
        val view = SharedZoneDirView(context)
        view.setModel(this)
        return view
    }

    @get:Throws(IOException::class)
    val iconDrawable: Drawable
        get() = SpacesApp.instance.assets.open("cats_sz/" + icon + "_2x.png").use {
            Drawable.createFromStream(it, null)
        }!!

    //entity
    val entity: SharedZoneDirEntity
        get() {
            val result = SharedZoneDirEntity()
            result.id = outerId.toLong()
            result.parentDir = mParentDir.toLong()
            // The buffer is taken from the pool and returned in finally even when packing fails.
            // In that case the error is only logged, and the entity is returned with id and
            // parentDir set but no data assigned.
            val buffer = buffersStorage.getFreeBuffer(objectSize)
            try {
                pack(buffer!!)
                result.data = buffer.array()
            } catch (e: Exception) {
                Log.e("ERROR", "ERROR, WHILE MAKE SHARED ZONE DIR ENTITY $e")
            } finally {
                buffersStorage.reuseFreeBuffer(buffer)
            }
            return result
        }

    override fun init() {
        super.init()
        // -1 marks a directory with no server id yet, and "dir_all_small" is the default icon
        // name.
        outerId = -1
        mName = ""
        icon = "dir_all_small"
        count = ""
        mLevel = 0
        mParentDir = 0
    }

    override fun save(): Boolean {
        return try {
            // Any exception from building or inserting the entity is logged and turned into false.
            SpacesApp.base().sharedZoneDao().insert(entity)
            true
        } catch (e: Exception) {
            Log.e("ERROR", "SHARED ZONE DIR SAVE ERROR $e")
            false
        }
    }

    override fun pack(stream: AbstractSerializedData, constructor: Int): SharedZoneDirModel {
        super.pack(stream, constructor)
        // The blob carries outerId and mParentDir as well, so the entity columns duplicate them.
        stream.writeInt32(outerId)
        stream.writeString(mName)
        stream.writeString(icon)
        stream.writeString(count)
        stream.writeInt32(mLevel)
        stream.writeInt32(mParentDir)
        return this
    }

    override fun setAttributes(json: JSONObject): SharedZoneDirModel {
        super.setAttributes(json)
        return this
    }

    override fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): SharedZoneDirModel {
        super.unpack(stream, readConstructor, exception)
        outerId = stream.readInt32(exception)
        mName = stream.readString(exception)
        icon = stream.readString(exception)
        count = stream.readString(exception)
        mLevel = stream.readInt32(exception)
        mParentDir = stream.readInt32(exception)
        return this
    }

    val name: String
        get() = getHtml("mName").toString()

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val PARENT_DIR = "parent_dir"
        const val NAME = "name"
        const val ICON = "icon"
        const val COUNT = "count"
        const val LEVEL = "level"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()

        //entity
        fun fromEntity(entity: SharedZoneDirEntity): SharedZoneDirModel {
            val result = SharedZoneDirModel()
            // The two columns are copied first, but unpack then reads outerId and mParentDir from
            // the packed data again and overwrites them.
            result.outerId = entity.id.toInt()
            result.mParentDir = entity.parentDir.toInt()
            result.unpack(ByteBufferDesc(entity.data))
            return result
        }

        fun saveMany(objects: List<SharedZoneDirModel>): Boolean {
            val entities: MutableList<SharedZoneDirEntity> = ArrayList()
            // Every entity is packed before the single list insert. Only the insert is inside the
            // try, so a failure there returns false for the whole batch.
            for (obj in objects) {
                entities.add(obj.entity)
            }
            return try {
                SpacesApp.base().sharedZoneDao().insert(entities)
                true
            } catch (e: Exception) {
                Log.e("ERROR", "SHARED ZONE DIR SAVE MANY ERROR $e")
                false
            }
        }
    }
}
