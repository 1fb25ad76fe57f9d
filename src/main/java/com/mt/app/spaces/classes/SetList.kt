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
     * one lands at the given index, counted as the list stood before that removal.
     */
    override fun add(index: Int, element: E) {
        var at = index
        if (element is Reference<*>) {
            at -= subList(0, index).count { it is Reference<*> && it.get() === element.get() }
            removeReferenceDup(element)
        } else if (contains(element)) {
            if (indexOf(element) < index) at--
            remove(element)
        }

        super.add(at, element)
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
     * Each incoming element evicts its existing equals before the batch is inserted at the index,
     * counted as the list stood before those removals.
     */
    override fun addAll(index: Int, elements: Collection<E>): Boolean {
        var at = index
        for (elem in elements){
            if (elem is Reference<*>) {
                at -= subList(0, at).count { it is Reference<*> && it.get() === elem.get() }
                removeReferenceDup(elem)
            } else if (contains(elem)) {
                if (indexOf(elem) < at) at--
                remove(elem)
            }
        }
        return super.addAll(at, elements)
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
