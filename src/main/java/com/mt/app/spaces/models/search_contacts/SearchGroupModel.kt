/*
 * Represents a group in contact search, with a name, member-count text and an icon number tagged
 * with Contract keys. getIcon() turns the icon number into a bundled image. compareTo sorts groups
 * ahead of every other model and orders groups among themselves by listId.
 */
package com.mt.app.spaces.models.search_contacts

import android.graphics.drawable.Drawable
import android.os.Parcelable

import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

import java.io.IOException

import org.json.JSONObject

class SearchGroupModel(attributes: JSONObject?) : SearchContactModel(attributes) {

    @ModelField(json = Contract.ID)
    var id: Int? = null
        private set
    @ModelField(json = Contract.NAME)
    var name: String? = null
        private set
    @ModelField(json = Contract.MEMBERS_STRING)
    var membersString: String? = null
        private set
    @ModelField(json = Contract.ICON_ID)
    var iconId: Int? = null
        private set

    override fun areContentsTheSame(o: Any): Boolean {
        // Only the displayed fields are compared; id is ignored.
        return o is SearchGroupModel &&
                name == o.name &&
                membersString == o.membersString &&
                iconId == o.iconId
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun compareTo(another: SortedModel?): Int {
        // Any non-group returns -1. This matches SearchUserModel and SearchEmailModel, which both
        // return 1 against a group.
        return if (another is SearchGroupModel) {
            super.compareTo(another)
        } else {
            -1
        }
    }

    fun getIcon(): Drawable? {
        try {
            // An iconId of 5 opens lists/5_2x.png; a missing asset returns null instead of
            // throwing.
            return SpacesApp.instance.assets.open("lists/$iconId" + "_2x.png").use { Drawable.createFromStream(it, null) }
        } catch (e: IOException) {
            return null
        }

    }

    object Contract : BaseModel.Contract() {
        /**
         * The id is read from nid, the same key as SearchContactModel.Contract.ID.
         */
        const val ID = "nid"
        const val NAME = "name"
        const val MEMBERS_STRING = "members_cnt_string"
        const val ICON_ID = "icon"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
