/*
 * Holds an ordered list of request parameters in which a key may repeat and each value is text, a
 * File, or a content Uri paired with a file name. put turns every value into a Param and records
 * whether a file was added, which hasFile reports. Instances made with the no-argument constructor
 * start with an "Android"=1 entry, while copies take only the source's entries. Parceling keeps
 * keys and text only, so a file entry comes back as the plain text "[FILE]".
 */
package com.mt.app.spaces.classes.api

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.File

class ApiParams : Parcelable {
    val list: ArrayList<Param> = ArrayList<Param>()
    private var mHasFile = false

    class Param {
        val key: String
        var value: String? = null
        var file: File? = null
        var fileUri: Uri? = null
        var fileName: String? = null

        /**
         * A Uri is kept as a file only when fileName is given; without one it falls through to
         * toString. Booleans become "1" or "0", so true gives "1".
         */
        constructor(key: String, value: Any, fileName: String? = null) {
            this.key = key

            if (value is File) {
                file = value
            } else if (value is Uri && fileName != null) {
                fileUri = value
                this.fileName = fileName
            } else  if (value is Boolean) {
                this.value = (if (value) 1 else 0).toString()
            } else {
                this.value = value.toString()
            }
        }

        val isFile: Boolean
            get() = file != null

        val isFileUri: Boolean
            get() = fileUri != null
    }

    constructor() {
        put("Android", 1)
    }

    // PARCELABLE
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(list.size)

        for (i in list) {
            out.writeString(i.key)

            // Files cannot be put into the parcel, so only a marker is written, and after reading
            // the entry is ordinary text with hasFile false.
            if (i.isFile || i.isFileUri) {
                out.writeString("[FILE]")
            } else {
                out.writeString(i.value)
            }
        }
    }

    private constructor(parcel: Parcel): this() {
        val length = parcel.readInt()
        list.clear()

        for (i in 0 until length) {
            val key = parcel.readString()
            val value = parcel.readString()

            // The "Android" entry added by this() was cleared above, so the list matches what was written.
            put(key!!, value!!)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<ApiParams> = object : Parcelable.Creator<ApiParams> {
            override fun createFromParcel(parcel: Parcel): ApiParams {
                return ApiParams(parcel)
            }
            override fun newArray(size: Int): Array<ApiParams?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * This constructor does not delegate to the no-argument one, so no extra "Android" entry is
     * added and entry order is kept.
     */
    constructor(from: ApiParams) {
        for (i in from.list) {
            when {
                i.isFile -> put(i.key, i.file!!)
                i.isFileUri -> put(i.key, i.fileUri!!, i.fileName!!)
                else -> put(i.key, i.value!!)
            }
        }
    }

    /**
     * Returns the first entry with this key, so later duplicates are reachable only through list.
     */
    operator fun get(key: String): Param? {
        for (p: Param? in list) {
            if (p?.key == key) {
                return p
            }
        }

        return null
    }

    operator fun set(key: String, value: Any) {
        put(key, value)
    }

    /**
     * An Iterable fans out into one entry per non-null element, so put("ids", listOf(1, null, 3))
     * adds "ids"="1" and "ids"="3".
     */
    fun put(key: String, value: Any): ApiParams {
        if (value is File || value is Uri) {
            mHasFile = true
        }

        if (value is Iterable<*>) {
            for (v: Any? in value) {
                if (v != null) {
                    list.add(Param(key, v))
                }
            }
        } else {
            list.add(Param(key, value))
        }

        return this
    }

    fun put(key: String, fileUri: Uri, fileName: String): ApiParams {
        mHasFile = true
        list.add(Param(key, fileUri, fileName))

        return this
    }

    /**
     * Drops every entry with this key, and hasFile keeps its value.
     */
    fun remove(key: String) {
        val it = list.iterator()

        while (it.hasNext()) {
            val p = it.next()

            if (p.key == key) {
                it.remove()
            }
        }
    }

    override fun toString(): String {
        val builder: StringBuilder = StringBuilder()

        for (i in list) {
            when {
                // File entries print as a marker rather than a path.
                i.isFile -> builder.append(i.key).append("=").append("[FILE]").append(";")
                else -> builder.append(i.key).append("=").append(i.value).append(";")
            }
        }

        return builder.toString()
    }

    fun hasFile(): Boolean {
        return mHasFile
    }
}
