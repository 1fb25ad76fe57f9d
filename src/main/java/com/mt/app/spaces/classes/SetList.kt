package com.mt.app.spaces.classes

import java.lang.ref.Reference

//заменяет при вставке в лист евремент, при же задацванни одинаковыч(равных) элементов
class SetList<E> : ArrayList<E>{

    companion object {
        private const val serialVersionUID = 6748131356826774099L
    }

    constructor() : super()

    constructor(capacity: Int) : super(capacity)

    constructor(collection: Collection<E>) : super(collection)

    /**
     * Reference elements are matched by identity of their referents, not by equals. Every stored
     * Reference pointing at the same object is dropped; when the new referent is null, cleared
     * references match too.
     */
    private fun removeReferenceDup(element: Reference<*>) {
        val o: Any? = element.get()
        val iterator = iterator()
        while (iterator.hasNext()) {
            val o2 = iterator.next()
            if (o2 != null) {
                if (o2 is Reference<*>) {
                    if (o2.get() === o) {
                        iterator.remove()
                    }
                }
            }
        }
    }

    /**
     * An equal element already present is removed first, so the list keeps one copy and the new
     * one lands at the given index.
     */
    override fun add(index: Int, element: E) {
        if (element is Reference<*>) {
            removeReferenceDup(element)
        } else if (contains(element))
            remove(element)

        super.add(index, element)
    }

    /**
     * An existing equal element is dropped, so re-adding moves the element to the end.
     */
    override fun add(element: E): Boolean {
        if (element is Reference<*>) {
            removeReferenceDup(element)
        } else if (contains(element))
            remove(element)
        return super.add(element)
    }

    /**
     * Each incoming element evicts its existing equals before the batch is inserted.
     */
    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        for (elem in elements){
            if (elem is Reference<*>) {
                removeReferenceDup(elem)
            } else if (contains(elem))
                remove(elem)
        }
        return super.addAll(index, elements)
    }

    override fun addAll(elements: Collection<E>): Boolean {
        for (elem in elements){
            if (elem is Reference<*>) {
                removeReferenceDup(elem)
            } else if (contains(elem))
                remove(elem)
        }

        return super.addAll(elements)
    }

    override val size: Int
        get() {
            return super.size
        }

    override fun removeAt(index: Int): E {
        return super.removeAt(index)
    }
}
