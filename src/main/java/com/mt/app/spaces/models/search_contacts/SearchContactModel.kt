/*
 * Base for contact search results, extended by the user, group and e-mail models. listId is the
 * shared sort key that compareTo falls back to once the subclasses have settled the order by type.
 */
package com.mt.app.spaces.models.search_contacts

import android.os.Parcelable

import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

import org.json.JSONObject

open class SearchContactModel(attributes: JSONObject?) : BaseModel(attributes) {

    var listId: Int? = null

    object TYPE {
        const val USER = 1
        const val GROUP = 2
        const val EMAIL = 3
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    // Contacts are ordered by ascending listId
    override fun compareTo(another: SortedModel?): Int {
        if (another !is SearchContactModel) {
            return -1
        } else {
            // Equal listIds, including both null, compare as 0; otherwise both must be non-null. A
            // listId of 3 against 1 returns 1, which places this model after the other.
            if (another.listId == listId) {
                return 0
            } else {
                return if (another.listId!! < listId!!) 1 else -1
            }
        }
    }

    object Contract : BaseModel.Contract() {
        const val ID = "nid"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

}
