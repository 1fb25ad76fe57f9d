/*
 * Handles a failed findContact request by hiding progress first and stopping there if the response
 * is null. With code 2001 it builds a contact marked new from the earlier user lookup and gives it
 * to the listener without a toast. Any other code shows a toast and builds a contact only when the
 * failure body itself carries both name and user_id. When isTalkChoose is set, the contact's own
 * name becomes its single receiver.
 */
package com.mt.app.spaces.controllers

import android.content.Context
import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONObject

internal class FindContactFailureCallback(
    private val context: Context,
    private val userResponse: JSONObject,
    private val isTalkChoose: Boolean,
    private val listener: (ContactModel) -> Unit
) : (Int, JSONObject?) -> Unit {

    override fun invoke(code: Int, response: JSONObject?) {
        ContactsController.hideProgress(context)

        response?.let {
            if (it.getInt("code") == 2001) {
                val name = userResponse.getString("name")
                val avatar2 = userResponse.getString("avatar")
                val userId = userResponse.getInt("user_id")

                val contact = ContactModel().apply {
                    setNew(true)
                    this.name = name
                    this.avatar = avatar2
                    setUserId(userId)
                }
                if (isTalkChoose) {
                    // name was just set from getString, which returns a non-null String, so the !!
                    // holds here.
                    contact.setReceivers(HashSet(listOf(contact.name!!)))
                }

                listener(contact)
            } else {
                SpacesApp.getInstance().showToast(ApiQuery.getCodeString(it), Toast.LENGTH_SHORT)

                if (it.has("name") && it.has("user_id")) {
                    val name = it.getString("name")
                    // Only the name and id come from the failure body; the avatar is still read
                    // from the earlier userResponse.
                    val avatar2 = userResponse.getString("avatar")
                    val userId = it.getInt("user_id")

                    val contact = ContactModel().apply {
                        setNew(true)
                        this.name = name
                        this.avatar = avatar2
                        setUserId(userId)
                    }
                    if (isTalkChoose) {
                        contact.setReceivers(HashSet(listOf(contact.name!!)))
                    }

                    listener(contact)
                }
            }
        }
    }
}
