/*
 * Base for app data models that can be filled from JSON, a parcel or a binary stream and shown in
 * recycler adapters. Every constructor delegates to the no-arg one, which allocates the HTML cache
 * and runs init before any data is read. Identity rests on outerId: equals, hashCode and compareTo
 * use the id when it is set and fall back to a hash otherwise, and a nonzero userHash overrides
 * the computed hash. Fields marked @HTML are run through Toolkit.processText after JSON or parcel
 * loading and cached by their source text. Packing writes a class tag that unpack reads back, and
 * factUnpack builds a subclass reflectively from a stream.
 */
package com.mt.app.spaces.models.base

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AbstractSerializedData
import com.mt.app.spaces.classes.BuffersStorage
import com.mt.app.spaces.classes.ByteBufferDesc
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Toolkit
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import java.util.WeakHashMap
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import org.json.JSONException
import org.json.JSONObject

abstract class BaseModel : PJModel,  SortedModel {

    /**
     * Held weakly so a model does not keep its adapter alive; getAdapter returns null once the
     * adapter is collected or if none was attached.
     */
    var adapter: WeakReference<BaseRecyclerAdapter<*, *>?> = WeakReference(null)

    constructor() :super() {
        mHtmls = WeakHashMap()
        init()
    }

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    constructor(stream: AbstractSerializedData, exception: Boolean) : this() {
        unpack(stream, true, exception)
    }

    /**
     * A null object is treated as empty, so the model keeps the defaults set by init.
     */
    constructor(json: JSONObject?) : this() {
        setAttributes(json ?: JSONObject())
    }

    /**
     * Text that is not valid JSON is only logged, leaving the init defaults in place.
     */
    constructor(data: String?) : this() {
        if (data != null) {
            try {
                setAttributes(JSONObject(data))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    @Target(AnnotationTarget.FIELD)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class HTML

    open class Contract {
        companion object {
            const val ID = "nid"
            const val OUTER_ID = "outer_id"
            const val HASH = "hash"
        }
    }

    /**
     * Class tag read by unpack when readConstructor is true, matching the currClass value that
     * pack writes.
     */
    @JvmField
    protected var constructor = 0

    @ModelField(json = Contract.ID)
    private var mId = 0

    private var mHtmls: WeakHashMap<String, CharSequence?>? = null

    @ModelField(json = Contract.HASH)
    var userHash = 0

    override var sortValue = 0.0

    /**
     * Alias for mId, which ModelField maps to the nid JSON key; INIT_ID (-1) means no id yet.
     */
    override var outerId: Int
        get() = mId
        set(value) {
            mId = value
        }

    /**
     * Renamed on the JVM so these explicit methods do not clash with the property's own getOuterId
     * and setOuterId accessors.
     */
    @JvmName("outerIdOf")
    fun getOuterId() = outerId

    @JvmName("putOuterId")
    fun setOuterId(value: Int) {
        outerId = value
    }

    /**
     * Leaves the id unset and clears the user hash; compareTo, equals and hashCode treat INIT_ID
     * as no id.
     */
    protected open fun init() {
        mId = INIT_ID
        userHash = 0
    }

    fun pack(stream: AbstractSerializedData): BaseModel {
        return pack(stream, C_DEFAULT)
    }

    /**
     * Writes only the class tag; unpack with readConstructor true reads it back first, so both
     * directions keep the same field order.
     */
    open fun pack(stream: AbstractSerializedData, currClass: Int): BaseModel {
        stream.writeInt32(currClass)
        return this
    }

    open fun display(context: Context): View? {
        return null
    }

    open fun display(context: Context, parent: ViewGroup?): View? {
        return null
    }

    /**
     * Measures by packing into a fresh ByteBufferDesc and adding a fixed 800 to its length, so
     * each call repacks the whole model.
     */
    fun getObjectSize(): Int {
        val stream = ByteBufferDesc(true)
        pack(stream)
        return stream.length() + 800 //Size offset
    }

    /**
     * The JvmName keeps this getter from clashing with getObjectSize on the JVM.
     */
    val objectSize: Int
        @JvmName("objectSizeOf") get() = getObjectSize()

    fun getAdapter(): BaseRecyclerAdapter<*, *>? {
        return adapter.get()
    }

    override fun compareTo(another: SortedModel?): Int {
        if (another == null) {
            return -1
        }
        // Ids are compared when both are set or the hashes differ; two unset ids fall back to the
        // hashes. With an unset id and equal hashes the result is 0, which agrees with equals.
        // A null argument sorts after this model.
        if (outerId != INIT_ID && another.outerId != INIT_ID || hashCode() != another.hashCode()) {
            if (outerId > another.outerId) {
                return 1
            } else if (outerId == another.outerId) {
                // Equal ids: when both are unset the models are ordered by hash, e.g. hashes 40
                // and 12 return 1; equal set ids return 0.
                return if (outerId == INIT_ID) hashCode().compareTo(another.hashCode()) else 0
            }
            return -1
        }
        return 0
    }

    /**
     * With both ids set, models match on id and exact class; otherwise they match on class and
     * hashCode, or when they are the same instance, so two id-less models of one class with equal
     * userHash are equal.
     */
    override fun equals(another: Any?): Boolean {
        if (another == null) {
            return false
        } else if (another is BaseModel && outerId != INIT_ID && (another as BaseModel).outerId != INIT_ID) {
            return outerId == (another as BaseModel).outerId && javaClass == another.javaClass
        } else {
            return (javaClass == another.javaClass && another.hashCode() == hashCode())
                    || this === another
        }
    }

    /**
     * A nonzero userHash wins; otherwise the id, or the superclass hash when the id is unset, is
     * scaled, e.g. id 5 gives 5 * 27 + 27 = 162.
     */
    override fun hashCode(): Int {
        if (userHash != 0) {
            return userHash
        }
        return (if (outerId != INIT_ID) outerId else super.hashCode()) * HASH_PRIME + HASH_PRIME
    }

    open fun getItemActions(listFrom: Int): List<ItemAction> {
        return ArrayList()
    }

    /**
     * Builds dialog rows tinted with each action's text colour; the last row gets the transparent
     * background variant, and each icon is mutated before its 20dp bounds and tint are set so the
     * shared drawable is not altered.
     */
    fun getMenuAdapter(context: Context, itemActions: List<ItemAction>): ArrayAdapter<ItemAction> {
        return object : ArrayAdapter<ItemAction>(context, R.layout.alert_dialog_item, R.id.text,  itemActions) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val text = view.findViewById<View>(R.id.text) as TextView
                text.setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, itemActions[position].textColor))
                if (position == itemActions.size - 1) {
                    text.background = SpacesApp.d(R.drawable.button_view_state_transparent)
                } else {
                    text.background = SpacesApp.d(R.drawable.button_view_state)
                }
                val icon = SpacesApp.d(itemActions[position].icon).mutate()
                icon.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))
                text.setCompoundDrawables(icon, null, null, null)
                TextViewCompat.setCompoundDrawableTintList(text, AppCompatResources.getColorStateList(SpacesApp.instance, itemActions[position].textColor))
                return view
            }
        }
    }

    override fun setAttributes(json: JSONObject): BaseModel {
        super.setAttributes(json)
        setHtmls()
        return this
    }

    /**
     * With readConstructor false nothing is read and constructor keeps its value; exception is
     * passed through to readInt32.
     */
    open fun unpack(stream: AbstractSerializedData, readConstructor: Boolean, exception: Boolean): BaseModel {
        if (readConstructor) {
            constructor = stream.readInt32(exception)
        }
        return this
    }

    fun unpack(stream: AbstractSerializedData): BaseModel {
        return unpack(stream, true, true)
    }

    /**
     * Pins hashCode to the superclass hash, so hashCode and equals no longer follow later id
     * changes as long as that hash is nonzero.
     */
    fun registerUserHashCode() {
        userHash = super.hashCode()
    }

    open fun save(): Boolean {
        return false
    }

    fun setHtmls() {
        val me: Class<out BaseModel?> = javaClass
        for (f in me.declaredFields) {
            val html = f.getAnnotation(HTML::class.java)
            if (html != null) {
                getHtml(f)
            }
        }
    }

    open fun cloneOrNull(): BaseModel? {
        return try {
            clone() as BaseModel
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * A null result throws inside the try, so it is caught like a missing field and the search
     * moves on to the superclass; if no class yields a value, an empty string is returned.
     */
    fun getHtml(name: String): CharSequence {
        // Looks the field up through the class hierarchy
        var model: Class<*>? = javaClass
        while (model != null) {
            try {
                val testHtml = model.getDeclaredField(name)
                val res = getHtml(testHtml)
                if (res == null) throw IOException("Bad HTML field $name")
                return res
            } catch (e: Exception) {
                model = model.superclass
            }
        }
        return ""
    }

    /**
     * Reads the field value as text; empty text or any reflection failure yields an empty string,
     * while other text is processed once and cached in mHtmls under the source string.
     */
    fun getHtml(f: Field): CharSequence? {
        return try {
            f.setAccessible(true)
            val s = (f[this] ?: "")
                ?.toString()
                ?: ""
            if (TextUtils.isEmpty(s)) {
                ("" as CharSequence?)
            } else {
                val htmls = mHtmls!!
                var result = htmls[s]
                if (null == result) {
                    result = Toolkit.processText(s)
                    // WeakHashMap holds its keys weakly, so an entry can vanish once its key
                    // string is unreferenced elsewhere, and the text is then processed again.
                    result.let { mHtmls!![s] = it }
                }
                result
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ("" as CharSequence?)
        }
    }

    open fun getNameForMultiCheck(): String {
        return ""
    }

    val string: CharSequence
        get() = ""

    open fun inlineToString(): String {
        return attributes.toString()
    }

    override fun attachToAdapter(adapter: BaseRecyclerAdapter<*, out SortedModel>) {
        this.adapter = WeakReference(adapter)
    }

    /**
     * Delegates to equals, so two models with the same set id and class count as unchanged even if
     * other fields differ.
     */
    override fun areContentsTheSame(other: Any): Boolean {
        return equals(other)
    }

    /**
     * Same order as setAttributes: restore the fields first, then rebuild the HTML cache.
     */
    override fun readFromParcel(parcel: Parcel) {
        super.readFromParcel(parcel)
        setHtmls()
    }

    companion object {
        const val C_DEFAULT = 0
        const val HASH_PRIME = 27

        @JvmField
        var buffersStorage: BuffersStorage = BuffersStorage(true)
        const val INIT_ID = -1

        /**
         * Looks up the subclass constructor taking (AbstractSerializedData, primitive boolean),
         * which matches the secondary constructor above; a missing constructor, or any failure
         * inside it (wrapped in InvocationTargetException), is logged and null is returned.
         */
        fun factUnpack(
            stream: AbstractSerializedData?,
            model: Class<out BaseModel?>,
            exception: Boolean
        ): BaseModel? {
            var result: BaseModel? = null
            try {
                val constructor = model.getDeclaredConstructor(
                    AbstractSerializedData::class.java,
                    Boolean::class.javaPrimitiveType
                )
                result = constructor.newInstance(stream, exception)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
            return result
        }

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
