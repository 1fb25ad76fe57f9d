/*
 * Copies the held contact's mtime onto any list item equal to it; null items and other model types
 * are ignored.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.ContactModel

class ContactMtimeUpdater(private val contact: ContactModel): (SortedModel?) -> Unit {
    override fun invoke(item: SortedModel?) {
        ((item as? ContactModel)?.takeIf { this.contact == it }?.apply {
            this.mtime = contact.mtime
        })
    }
}
