/*
 * Base for runnable actions that carry named integer arguments in a private Bundle, where getInt
 * gives 0 for a name never set.
 */
package com.mt.app.spaces.classes.base

import android.os.Bundle

abstract class Command {
    private val params: Bundle

    init {
        params = Bundle()
    }

    abstract fun execute()

    fun setInt(name: String, value: Int) {
        params.putInt(name, value)
    }

    fun getInt(name: String): Int {
        return params.getInt(name)
    }
}
