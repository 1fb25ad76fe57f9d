package com.mt.app.spaces.models.base

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.mt.app.spaces.classes.api.ApiParams
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base of the models. The fields marked @ModelField are the model's attributes: those with a json
 * key are filled from and written to JSON, and all of them travel in a Parcel and in
 * mergeAttributesFrom. Subclasses read anything else in their own setAttributes.
 */
abstract class PJModel : Parcelable, Cloneable {

    /**
     * The JSON the model was last filled from, so keys that no field holds are kept.
     */
    private var mAttributes: JSONObject? = null

    /**
     * Ints 0/1 and numeric strings are accepted where the field wants a boolean or a number;
     * nested models are built from JSON objects and lists from arrays. A key that is absent, or
     * whose value cannot be read as the field's type, leaves the field as it was.
     */
    open fun setAttributes(json: JSONObject): PJModel {
        mAttributes = json
        for (field in modelFields(javaClass)) {
            val key = field.getAnnotation(ModelField::class.java)!!.json
            if (key.isEmpty() || !json.has(key)) continue
            try {
                val value = fromJson(json.get(key), field.type, field.genericType)
                if (value != null || !field.type.isPrimitive) field.set(this, value)
            } catch (e: Exception) {
                Log.e("ERROR", "BAD FIELD $key IN ${javaClass.simpleName} $e")
            }
        }
        return this
    }

    /**
     * The model as JSON; subclasses may change or add keys.
     */
    open fun getAttributes(): JSONObject = ownAttributes()

    /**
     * The JSON this class builds, which subclass overrides of getAttributes start from
     * (super.attributes). Setting it is setAttributes.
     */
    var attributes: JSONObject
        @JvmName("attributesJson") get() = ownAttributes()
        @JvmName("attributesFromJson") set(value) {
            setAttributes(value)
        }

    /**
     * A copy of the JSON the model was filled from, with the json-keyed fields written over it in
     * the form setAttributes reads: booleans as 1/0, models as objects, lists as arrays. Null
     * fields are left out.
     */
    private fun ownAttributes(): JSONObject {
        val json = JSONObject()
        mAttributes?.let { source -> for (key in source.keys()) json.put(key, source.get(key)) }
        for (field in modelFields(javaClass)) {
            val key = field.getAnnotation(ModelField::class.java)!!.json
            if (key.isNotEmpty()) toJson(field.get(this))?.let { json.put(key, it) }
        }
        return json
    }

    /**
     * Copies every @ModelField of this model's classes that the other model also has.
     */
    open fun mergeAttributesFrom(model: PJModel?): PJModel {
        if (model == null) return this
        if (model.mAttributes != null) mAttributes = model.mAttributes
        for (field in modelFields(javaClass)) {
            if (field.declaringClass.isInstance(model)) field.set(this, field.get(model))
        }
        return this
    }

    override fun describeContents(): Int = 0

    /**
     * The class name goes first, so the creator builds the right subclass whatever CREATOR it was
     * reached through. Values a Parcel cannot hold (views, listeners) are written as null, and so
     * is a model that is already being written further up (a last message's contact).
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(javaClass.name)
        parcel.writeString(mAttributes?.toString())
        val writing = sWriting.get()
        writing.add(this)
        try {
            for (field in modelFields(javaClass)) {
                val value = field.get(this)
                parcel.writeValue(if (value is PJModel && value in writing) null
                    else if (value is Parcelable || value is CharSequence || value is Number || value is Boolean || value is List<*>) value else null)
            }
        } finally {
            writing.remove(this)
        }
    }

    /**
     * Reads the fields in writeToParcel's order; the class name is already taken by the creator.
     */
    open fun readFromParcel(parcel: Parcel) {
        mAttributes = parcel.readString()?.let { JSONObject(it) }
        for (field in modelFields(javaClass)) {
            val value = parcel.readValue(PJModel::class.java.classLoader)
            if (value != null || !field.type.isPrimitive) field.set(this, value)
        }
    }

    private object Creator : Parcelable.Creator<PJModel> {
        /**
         * A class that declares a Parcel constructor is built through it; any other one through
         * its no-argument constructor and readFromParcel.
         */
        override fun createFromParcel(parcel: Parcel): PJModel {
            val model = Class.forName(parcel.readString()!!, true, PJModel::class.java.classLoader)
            return try {
                val constructor = model.getDeclaredConstructor(Parcel::class.java)
                constructor.isAccessible = true
                constructor.newInstance(parcel) as PJModel
            } catch (e: NoSuchMethodException) {
                (newModel(model) as PJModel).also { it.readFromParcel(parcel) }
            }
        }

        override fun newArray(size: Int): Array<PJModel?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val sRandom = Random()

        private val sFields = ConcurrentHashMap<Class<*>, List<Field>>()

        private val sWriting = ThreadLocal.withInitial { Collections.newSetFromMap(IdentityHashMap<PJModel, Boolean>()) }

        fun parcelableCreator(): Parcelable.Creator<PJModel> = Creator

        @Suppress("UNCHECKED_CAST")
        @JvmName("typedParcelableCreator")
        fun <T : PJModel?> parcelableCreator(): Parcelable.Creator<T> = Creator as Parcelable.Creator<T>

        /**
         * The @ModelField fields of the class and its superclasses, superclass fields first.
         */
        private fun modelFields(model: Class<*>): List<Field> = sFields.getOrPut(model) {
            generateSequence(model) { it.superclass }
                .takeWhile { it != PJModel::class.java }
                .toList().asReversed()
                .flatMap { it.declaredFields.asList() }
                .filter { it.isAnnotationPresent(ModelField::class.java) && !Modifier.isStatic(it.modifiers) }
                .onEach { it.isAccessible = true }
        }

        private fun newModel(model: Class<*>): Any {
            val constructor = model.getDeclaredConstructor()
            constructor.isAccessible = true
            return constructor.newInstance()
        }

        private fun fromJson(value: Any?, type: Class<*>, genericType: Type): Any? {
            if (value == null || value == JSONObject.NULL) return null
            return when {
                type == String::class.java || type == CharSequence::class.java -> value.toString()
                type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> number(value).toInt()
                type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> number(value).toLong()
                type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> number(value).toDouble()
                type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> number(value).toFloat()
                type == Byte::class.javaPrimitiveType || type == Byte::class.javaObjectType -> number(value).toByte()
                type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> when (value) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    else -> value.toString().let { it == "true" || (it.toIntOrNull() ?: 0) != 0 }
                }
                type == Uri::class.java -> Uri.parse(value.toString())
                type == ApiParams::class.java -> ApiParams().also { params ->
                    val obj = value as JSONObject
                    for (k in obj.keys()) params.put(k, obj.getString(k))
                }
                PJModel::class.java.isAssignableFrom(type) ->
                    if (value is JSONObject) (newModel(type) as PJModel).setAttributes(value) else null
                List::class.java.isAssignableFrom(type) -> {
                    val itemType = (genericType as? ParameterizedType)?.actualTypeArguments?.get(0)
                    val itemClass = (itemType as? Class<*>)
                        ?: ((itemType as? java.lang.reflect.WildcardType)?.upperBounds?.get(0) as? Class<*>)
                        ?: Any::class.java
                    val items = when (value) {
                        is JSONArray -> (0 until value.length()).map { value.get(it) }
                        is JSONObject -> value.keys().asSequence().map { value.get(it) }.toList()
                        else -> return null
                    }
                    items.mapTo(ArrayList()) { if (itemClass == Any::class.java) it else fromJson(it, itemClass, itemClass) }
                }
                type.isInstance(value) -> value
                else -> null
            }
        }

        private fun number(value: Any): Number = value as? Number ?: value.toString().trim().let { it.toLongOrNull() ?: it.toDouble() }

        private fun toJson(value: Any?): Any? = when (value) {
            null -> null
            is Boolean -> if (value) 1 else 0
            is Byte -> value.toInt()
            is PJModel -> value.getAttributes()
            is List<*> -> JSONArray().also { array -> value.forEach { array.put(toJson(it) ?: JSONObject.NULL) } }
            is ApiParams -> JSONObject().also { json -> value.list.forEach { if (it.key != "Android") json.put(it.key, it.value) } }
            is Uri, is CharSequence -> value.toString()
            else -> value
        }
    }
}
