/*
 * Holds a user's mail preferences: four on/off flags, an access level and a list of access
 * choices, all tied to JSON keys through ModelField annotations. init resets every field to its
 * default. setAttributes lets the base class read the JSON first, then sets each flag from the
 * key's integer value. CREATOR provides the Parcelable creator built by PJModel.parcelableCreator.
 */
package com.mt.app.spaces.models.mail

import android.os.Parcelable
import android.util.Log
import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONException
import org.json.JSONObject

class MailSettingsModel : BaseModel() {

    object Contract : BaseModel.Contract() {

        const val ANTISPAM = "antispam"
        const val EMAIL_SHIELD = "emailShield"
        const val SYSTEM_EMAILS = "systemEmails"
        const val ACCESS = "access"
        const val ACCESS_VALUES = "accessValues"
        const val DATING = "dating"
    }

    @ModelField(json = Contract.ANTISPAM)
    var antispam = false

    @ModelField(json = Contract.EMAIL_SHIELD)
    var emailShield = false

    @ModelField(json = Contract.SYSTEM_EMAILS)
    var systemEmails = false

    @ModelField(json = Contract.ACCESS)
    var access = 0

    @ModelField(json = Contract.ACCESS_VALUES)
    var accessValues: ArrayList<CheckBoxModel>? = ArrayList()

    @ModelField(json = Contract.DATING)
    var dating = false

    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Resets the model to its defaults: all flags false, access 0 and an empty accessValues list.
     */
    override fun init() {
        super.init()

        antispam = false
        emailShield = false
        systemEmails = false
        access = 0
        accessValues = ArrayList()
        dating = false
    }

    /**
     * The base class handles the JSON first; the checks below only ever switch flags on.
     */
    override fun setAttributes(json: JSONObject): MailSettingsModel {
        super.setAttributes(json)

        try {
            // A flag becomes true only when its key is present and optInt reads a value above
            // zero, such as 1. A value of 0, a missing key or a value optInt can't read as a
            // number falls back to 0 and leaves the flag as it was. A flag that is already true
            // stays true.
            if (json.has(Contract.ANTISPAM) && json.optInt(Contract.ANTISPAM, 0) > 0) {
                antispam = true
            }

            if (json.has(Contract.EMAIL_SHIELD) && json.optInt(Contract.EMAIL_SHIELD, 0) > 0) {
                emailShield = true
            }

            if (json.has(Contract.SYSTEM_EMAILS) && json.optInt(Contract.SYSTEM_EMAILS, 0) > 0) {
                systemEmails = true
            }

            if (json.has(Contract.DATING) && json.optInt(Contract.DATING, 0) > 0) {
                dating = true
            }

        } catch (e: JSONException) {
            Log.e("ERROR", "MAIL SETTINGS MODEL $e")
        }

        return this
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<MailSettingsModel>()
    }
}
