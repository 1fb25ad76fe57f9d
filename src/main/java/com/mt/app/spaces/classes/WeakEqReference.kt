/*
 * A weak reference whose equality follows its referent. It equals any WeakReference whose referent
 * is equal and non-null, so a cleared reference equals nothing, not even itself.
 */
package com.mt.app.spaces.classes

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

class WeakEqReference<T> : WeakReference<T> {

    constructor(r: T?) : super(r) {

    }

    constructor(r: T, q: ReferenceQueue<in T>) : super(r, q) {

    }


    override fun equals(another: Any?): Boolean {
        val ref = get()
        return another != null
                && another is WeakReference<*>
                && ref != null
                && ref == another.get()
    }


    override fun hashCode(): Int {
        val ref = get()
        // Once the referent is cleared, the hash falls back to the reference's own identity hash.
        return ref?.hashCode() ?: super.hashCode()
    }

    override fun toString(): String {
        val ref = get()
        val res = ref?.toString() ?: "null"
        return "WER$res"
    }

}
