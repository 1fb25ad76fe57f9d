/*
 * Handles a failed send. It clears the message's sending flag, then either drops the message
 * because the contact refuses it (code 2009) or marks it as an error, re-adds it and shows a
 * toast. All list and UI changes are posted to the controller's mUiHandler.
 */
package com.mt.app.spaces.controllers

import android.text.TextUtils
import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.mail.MessageModel
import org.json.JSONException
import org.json.JSONObject

internal class SendMessageErrorHandler(private val message: MessageModel, private val controller: MessagesController, private val contact: ContactModel) : (Int, JSONObject?) -> Unit {
    override operator fun invoke(i: Int, response: JSONObject?) {
        message.isSending = false
        // A null response only clears isSending, so nothing is shown or removed.
        response?.run {
            // 2009: writing to this contact is not allowed
            if (getInt("code") == 2009) {
                val text = getJSONObject("can_write_error").getString("message")
                val cwe = getJSONObject("can_write_error").getInt("code").toByte()
                controller.mUiHandler.post {
                    // The contact's write-error text is saved only when it is non-empty, but the
                    // pending message is removed either way.
                    if (!TextUtils.isEmpty(text))
                        ContactsController.onSetCwe(contact.outerId, Toolkit.processText(text).toString(), cwe)
                    controller.adapter.remove(message)
                }
            } else {
                message.isError = true
                controller.mUiHandler.post {
                    controller.addItem(message)
                    val errText = try {
                        getString("message")
                    } catch (e: JSONException) {
                        // Falls back to ApiQuery.getCodeString when the response has no message
                        // string.
                        ApiQuery.getCodeString(this)
                    }
                    SpacesApp.instance.showToast(errText, Toast.LENGTH_SHORT)
                }
            }
        }
    }
}
