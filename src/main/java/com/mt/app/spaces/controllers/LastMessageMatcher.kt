/*
 * Sets the shared needAdd flag to true when a visited model is a ContactModel with the stored
 * contact's outerId and list; it never resets the flag.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.ContactModel
import kotlin.jvm.internal.Ref

internal class LastMessageMatcher(
    private val contact: ContactModel,
    private val needAdd: Ref.BooleanRef
) : (SortedModel) -> Unit {

    override fun invoke(result: SortedModel) {
        if (result is ContactModel
            && result.outerId == contact.outerId && contact.list == result.list
        ) {
            needAdd.element = true
        }
    }
}
