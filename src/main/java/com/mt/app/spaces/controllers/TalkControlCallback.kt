/*
 * When a response exists, builds a TalkInfoModel from it, copies its title into the stored
 * contact's name, then gives the model to onSuccess; a null response does nothing.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.TalkInfoModel
import org.json.JSONObject

internal class TalkControlCallback(
    private val contact: ContactModel,
    private val onSuccess: (TalkInfoModel) -> Unit
) : (Int, JSONObject?) -> Unit {

    override fun invoke(p1: Int, p2: JSONObject?) {
        p2?.let {
            val result = TalkInfoModel().apply { setAttributes(it) }
            contact.name = result.title
            onSuccess(result)
        }
    }
}
