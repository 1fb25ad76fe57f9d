/*
 * Sets a status message and code on contacts with a matching name, then writes each back into the
 * controller's adapter.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.base.SortedModel
import com.mt.app.spaces.models.mail.ContactModel

class CweUpdater(
    private val name: String,
    private val controller: ContactsController,
    private val message: String,
    private val code: Byte
): (SortedModel?) -> Unit {
    override fun invoke(item: SortedModel?) {
        (item as? ContactModel)?.takeIf { it.name == this.name }?.apply {
            // Index is looked up before the fields change, then used to store the updated item at
            // the same position.
            val index = this@CweUpdater.controller.adapter.indexOf(this)
            this.setCweMessage(this@CweUpdater.message)
            this.cweCode = this@CweUpdater.code
            this@CweUpdater.controller.adapter.updateItemAt(index, this)
        }
    }
}
