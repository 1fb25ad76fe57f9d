/*
 * Hides the find-contact progress for the context, then, if a response body exists, shows the text
 * ApiQuery.getCodeString gives for it as a short toast; a null response only hides progress.
 */
package com.mt.app.spaces.controllers

import android.content.Context
import android.widget.Toast
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.api.ApiQuery
import org.json.JSONObject

internal class FindContactErrorCallback(private val context: Context) : (Int, JSONObject?) -> Unit {

    override fun invoke(code: Int, response: JSONObject?) {
        ContactsController.hideProgress(context)
        response?.let {
            SpacesApp.getInstance().showToast(ApiQuery.getCodeString(it), Toast.LENGTH_SHORT)
        }
    }
}
