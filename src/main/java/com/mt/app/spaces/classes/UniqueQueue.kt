package com.mt.app.spaces.classes

/**
 * First-in first-out queue that holds at most one of equal elements. Adding an element equal to
 * a queued one replaces it and moves it to the tail, so the newest request wins.
 */
class UniqueQueue<T> {
    private val mItems = LinkedHashSet<T>()

    @Synchronized
    fun add(element: T) {
        mItems.remove(element)
        mItems.add(element)
    }

    /**
     * Takes the head off the queue; null when it is empty.
     */
    @Synchronized
    fun poll(): T? {
        val iterator = mItems.iterator()
        if (!iterator.hasNext()) return null
        val element = iterator.next()
        iterator.remove()
        return element
    }
}
