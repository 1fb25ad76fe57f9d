/*
 * Matches a message whose outerId is in remove; the input must be a non-null MessageModel, or the
 * cast throws.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.MessageModel

internal class RemoveItemsPredicate(private val remove: List<Int>) : (SortedModel?) -> Boolean {
    override operator fun invoke(model: SortedModel?): Boolean = remove.contains((model as MessageModel).outerId)
}
