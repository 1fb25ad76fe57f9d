package com.mt.app.spaces.infos

import android.os.Bundle

/**
 * Named values about an object, kept in a Bundle; a missing key reads as null, 0 or false.
 * Setters change the same Bundle, so the views holding this info see the new values.
 */
open class Info(private val mBundle: Bundle) {
    fun getString(key: String): String? = mBundle.getString(key)

    fun getInt(key: String): Int = mBundle.getInt(key)

    fun getBoolean(key: String): Boolean = mBundle.getBoolean(key)

    fun setInt(key: String, value: Int) {
        mBundle.putInt(key, value)
    }

    fun setBoolean(key: String, value: Boolean) {
        mBundle.putBoolean(key, value)
    }
}
