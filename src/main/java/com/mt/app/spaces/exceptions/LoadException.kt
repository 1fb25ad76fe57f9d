/*
 * Carries a load failure's numeric code plus flags for whether the list load failed, whether a
 * write failed and whether retrying is allowed. All flags start true, and the chained setters
 * return the same instance so callers can adjust them in one expression. Wrapping another
 * exception keeps its message, and when that exception is also a LoadException its code and list
 * and write flags carry over.
 */
package com.mt.app.spaces.exceptions

import com.mt.app.spaces.classes.api.ApiQuery

class LoadException : Exception {

    private var listFailed = true
    private var writeFailed = true
    private var repeatable = true
    private var errorCode = 0

    fun getCode(): Int {
        return errorCode
    }

    val isListFailed: Boolean
        get() = listFailed

    /**
     * True only when the write failed while the list itself loaded.
     */
    val isOnlyWriteFailed: Boolean
        get() = writeFailed && !listFailed

    val isRepeatable: Boolean
        get() = repeatable

    fun isWriteFailed(): Boolean {
        return writeFailed
    }

    fun setListFailed(listFailed: Boolean): LoadException {
        this.listFailed = listFailed
        return this
    }

    fun setRepeatable(repeatable: Boolean): LoadException {
        this.repeatable = repeatable
        return this
    }

    fun setWriteFailed(writeFailed: Boolean): LoadException {
        this.writeFailed = writeFailed
        return this
    }

    /**
     * The message is ApiQuery's text for the code; every flag keeps its true default.
     */
    constructor(code: Int) : super(ApiQuery.getCodeString(code)) {
        errorCode = code
    }

    /**
     * A plain exception gets code 6 and all flags true.
     */
    constructor(exception: Exception) : super(exception.message) {
        errorCode = 6
        listFailed = true
        writeFailed = true
        repeatable = true
        if (exception is LoadException) {
            errorCode = exception.errorCode
            listFailed = exception.listFailed
            writeFailed = exception.writeFailed
        }
    }

    constructor(message: String?) : super(message) {
        errorCode = 6
    }

    companion object {
        private const val serialVersionUID: Long = 3758205443133879590L
    }

}
