/*
 * Represents a user in contact search, with its id, names, avatar, error text and blocked/frozen
 * flags tagged with Contract keys. The constructor then re-reads avatar and error from nested JSON
 * objects and blanks missing names. isBlocked and isFrozen turn the integer flags into booleans,
 * and compareTo places users between groups and e-mail contacts.
 */
package com.mt.app.spaces.models.search_contacts

import android.os.Parcelable

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

import org.json.JSONException
import org.json.JSONObject

class SearchUserModel(attributes: JSONObject) : SearchContactModel(attributes) {

    @ModelField(json = Contract.ID)
    var id: Int? = null
        private set
    @ModelField(json = Contract.BLOCKED)
    private var mBlocked: Int = 0
    @ModelField(json = Contract.FROZEN)
    private var mFrozen: Int = 0
    @ModelField(json = Contract.NAME)
    var name: String? = null
        private set
    @ModelField(json = Contract.REAL_NAME)
    var realName: String? = null
    @ModelField(json = Contract.REAL_SURNAME)
    var realSurname: String? = null
    @ModelField(json = Contract.AVATAR)
    var avatar: String? = null
    @ModelField(json = Contract.ERROR)
    var error: String? = null

    val isBlocked: Boolean
        get() {
            // Any positive value counts as blocked, so 0 or a negative number gives false.
            return mBlocked > 0
        }

    val isFrozen: Boolean
        get() {
            return mFrozen > 0
        }

    init {
        // After this block realName and realSurname hold an empty string rather than null when
        // unset.
        if (realName == null) {
            realName = ""
        }
        if (realSurname == null) {
            realSurname = ""
        }

        try {
            if (attributes.has(Contract.AVATAR)) {
                // The avatar key holds an object whose previewURL is kept. A value that is not an
                // object, or that lacks previewURL, leaves avatar null.
                avatar = attributes.getJSONObject(Contract.AVATAR).getString("previewURL")
            }
        } catch (e: JSONException) {
            avatar = null
        }

        try {
            if (attributes.has(Contract.ERROR)) {
                // Only the nested message string is kept. On a malformed error object, error keeps
                // whatever value it held before this step.
                error = attributes.getJSONObject(Contract.ERROR).getString("message")
            }
        } catch (e: JSONException) {
            // A malformed error object is ignored
        }
    }

    override fun areContentsTheSame(o: Any): Boolean {
        // id, error and the blocked and frozen flags are not compared.
        return o is SearchUserModel &&
                name == o.name &&
                realName == o.realName &&
                realSurname == o.realSurname &&
                avatar == o.avatar

    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    // Users come after groups and before e-mail contacts
    override fun compareTo(another: SortedModel?): Int {
        when (another) {

            // There is no else branch, so another user or a plain SearchContactModel drops through
            // to the listId comparison below.
            !is SearchContactModel -> return -1
            is SearchGroupModel -> return 1
            is SearchEmailModel -> return -1
        }
        return super.compareTo(another)
    }

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val NAME = "name"
        const val REAL_NAME = "real_name"
        const val REAL_SURNAME = "real_surname"
        const val AVATAR = "avatar"
        const val ERROR = "error"
        const val BLOCKED = "blocked"
        const val FROZEN = "frozen"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
