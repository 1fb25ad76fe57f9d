/*
 * Adds a mutable full flag to ArrayList. Java callers reach it as full() and full(value).
 */
package com.mt.app.spaces.controllers

class ControllerList<E>: ArrayList<E> {
    constructor(): super()

    constructor(initialCapacity: Int): super(initialCapacity)

    constructor(c: MutableCollection<out E>): super(c)

    /**
     * Defaults to true; the full property reads and writes this same field.
     */
    var isFull: Boolean = true
    var full: Boolean
        @JvmName("full") get() = isFull
        @JvmName("full") set(value) { isFull = value }

    override val size: Int
        get() = super.size

    override fun removeAt(index: Int): E {
        return super.removeAt(index)
    }

    companion object {
        private const val serialVersionUID: Long = -642181441054275907
    }
}
