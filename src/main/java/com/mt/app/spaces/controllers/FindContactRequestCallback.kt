/*
 * Takes the user lookup result and chains a second request, posting findContact to the api/mail
 * action with that user_id and List 0. Success goes to FindContactSuccessCallback, failure to
 * FindContactFailureCallback, which also receives userResponse so it can build a contact from it.
 */
package com.mt.app.spaces.controllers

import android.content.Context
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.mail.ContactModel
import org.json.JSONObject

internal class FindContactRequestCallback(
    private val context: Context,
    private val isTalkChoose: Boolean,
    private val listener: (ContactModel) -> Unit
) : (Int, JSONObject) -> Unit {

    override fun invoke(code: Int, userResponse: JSONObject) {
        val params = ApiParams().apply {
            put("User_id", userResponse.getInt("user_id"))
            put("List", 0)
        }

        ApiQuery.post(ApiQuery.getAction("api/mail"), "findContact", params)
            .onSuccess(FindContactSuccessCallback(context, isTalkChoose, listener))
            .onFailure(FindContactFailureCallback(context, userResponse, isTalkChoose, listener))
            .execute()
    }
}
