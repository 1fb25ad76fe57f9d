/*
 * Represents an e-mail contact in contact search, with an id, link, mtime and address tagged with
 * Contract keys, plus an avatar URL read by hand from the constructor JSON. compareTo places it
 * after users and groups and orders it among other contacts by listId. areContentsTheSame compares
 * only the fields that are shown.
 */
package com.mt.app.spaces.models.search_contacts

import android.os.Parcelable

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

import org.json.JSONException
import org.json.JSONObject

class SearchEmailModel(attributes: JSONObject) : SearchContactModel(attributes) {

    @ModelField(json = Contract.ID)
    var id: Int? = null
        private set

    @ModelField(json = Contract.LINK)
    var link: String? = null
        private set

    @ModelField(json = Contract.MTIME)
    var mTime: Int? = null
        private set

    @ModelField(json = Contract.TEXT_ADDR)
    var textAddr: String? = null
        private set

    var avatar: String? = null

    init {
        try {
            // The preview URL sits inside the nested photo_widget object. If that value is not an
            // object or lacks previewURL, the JSONException leaves avatar null.
            if (attributes.has("photo_widget")) {
                avatar = attributes.getJSONObject("photo_widget").getString("previewURL")
            }
        } catch (e: JSONException) {
            avatar = null
        }
    }

    override fun areContentsTheSame(o: Any): Boolean {
        // id and mTime are left out, so two entries with the same address, link and avatar count
        // as the same content.
        return o is SearchEmailModel &&
                textAddr == o.textAddr &&
                link == o.link &&
                avatar == o.avatar
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    // E-mail contacts come after users and groups
    override fun compareTo(another: SortedModel?): Int {
        return when {
            another !is SearchContactModel -> -1
            another is SearchUserModel || another is SearchGroupModel -> 1
            else -> super.compareTo(another)
        }

    }

    object Contract : BaseModel.Contract() {
        const val ID = "id"
        const val LINK = "link"
        const val MTIME = "mtime"
        const val TEXT_ADDR = "text_addr"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
