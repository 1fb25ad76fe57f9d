/*
 * Filter predicate matching contacts whose outer id is listed as removed; null items and other
 * models yield false.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.ContactModel

class RemovedContactFilter(private val remove: List<Int>): (SortedModel?) -> Boolean {
    override fun invoke(item: SortedModel?): Boolean {
        return item is ContactModel && this.remove.contains(item.outerId)
    }
}
