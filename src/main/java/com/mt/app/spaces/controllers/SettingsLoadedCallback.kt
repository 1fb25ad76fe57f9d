/*
 * Builds a MailSettingsModel from the whole response through setAttributes and passes what that
 * call returns to onSuccess.
 */
package com.mt.app.spaces.controllers

import com.mt.app.spaces.models.mail.MailSettingsModel
import org.json.JSONObject

internal class SettingsLoadedCallback(private val onSuccess: (MailSettingsModel) -> Unit) :
    (Int, JSONObject) -> Unit {

    override fun invoke(p1: Int, p2: JSONObject) {
        onSuccess(MailSettingsModel().setAttributes(p2))
    }
}
