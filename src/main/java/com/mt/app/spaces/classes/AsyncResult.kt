/*
 * Holds the outcome of a load: optional data, an extra untyped object and a LoadException, any of
 * which may be null.
 */
package com.mt.app.spaces.classes

import com.mt.app.spaces.exceptions.LoadException

class AsyncResult<D> {

    var data: D? = null
    var `object`: Any? = null
    var exception: LoadException? = null

    /**
     * Copies all three fields from another result and returns this for chaining.
     */
    fun setAll(result: AsyncResult<out D?>): AsyncResult<D> {
        data = result.data
        exception = result.exception
        `object` = result.`object`

        return this
    }

    override fun toString(): String {
        val sb = StringBuilder()
        if(data != null){
            sb.append(data.toString()).append(' ')
        }
        if(exception != null){
            sb.append(exception.toString())
        }
        return sb.toString()
    }
}
