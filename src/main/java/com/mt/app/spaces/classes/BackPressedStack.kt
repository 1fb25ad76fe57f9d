/*
 * Keeps one shared stack of weakly referenced back-press observers. The newest observer whose
 * onBackPressed returns true consumes the event, and older observers are not asked. Observers that
 * have been garbage collected are pruned during dispatch.
 */
package com.mt.app.spaces.classes

import java.util.Stack

class BackPressedStack {

    companion object {

        private var sInstance: BackPressedStack? = null

        /**
         * Lazily creates the single shared instance on first call.
         */
        fun getInstance(): BackPressedStack {
            if(sInstance == null){
                synchronized(Observation::class.java) {
                    if(sInstance == null) sInstance = BackPressedStack()
                }
            }
            return sInstance!!
        }
    }

    private val mStack = Stack<WeakEqReference<BackPressedObserver>>()

    fun addObserver(observer: BackPressedObserver){
        mStack.push(WeakEqReference(observer))
    }

    fun onBackPressed(): Boolean{
        // Walks from the most recently added observer; drops collected references on the way
        mStack.listIterator(mStack.size).apply {
            while (hasPrevious()) {
                val item = previous().get()
                if(item != null){
                    if(item.onBackPressed()){
                        return true
                    }
                }
                else {
                    remove()
                }
            }
        }
        return false
    }

    fun removeObserver(observer: BackPressedObserver){
        // This removes an entry only if WeakEqReference's equals matches a new wrapper around the
        // same observer; otherwise nothing is removed.
        mStack.remove(WeakEqReference(observer))
    }

    interface BackPressedObserver {
        fun onBackPressed(): Boolean
    }
}
