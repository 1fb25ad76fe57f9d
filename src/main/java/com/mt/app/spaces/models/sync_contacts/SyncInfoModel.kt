/*
 * Models a non-contact row in the sync contacts list: either a text message with a seen flag or a
 * begin marker with empty text. Its outerId stays -1, and attaching to an adapter does nothing.
 * compareTo places it relative to contact rows and other info rows using the seen flag.
 */
package com.mt.app.spaces.models.sync_contacts

import android.os.Parcelable

import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.base.SortedModel

class SyncInfoModel : SyncItem {
    override var outerId = -1
    var text: String = ""
    override var isSeen = false
        private set
    var isBeginInfo = false

    constructor(string: String, seen: Boolean) {
        outerId = -1
        text = string
        isSeen = seen
    }

    constructor(begin: Boolean) {
        outerId = -1
        text = ""
        isSeen = false
        isBeginInfo = begin
    }

    override var sortValue = 0.0
    override fun attachToAdapter(adapter: BaseRecyclerAdapter<*, out SortedModel>) {

    }

    override fun areContentsTheSame(o: Any): Boolean {
        return if (o is SyncInfoModel) {
            text == o.text && isBeginInfo == o.isBeginInfo
        } else false
    }

    override fun compareTo(other: SortedModel?): Int {
        if (other is SyncContactModel) {
            // Against a contact row, this row sorts first when both seen flags match or when only
            // this row is seen. It sorts after only when it is unseen and the contact is seen.
            return if (isSeen == other.isSeen) -1 else if (isSeen) -1 else 1
        }
        if (other is SyncInfoModel) {
            // Equal only when both flags match; otherwise the unseen row sorts first, and with equal seen flags the begin marker sorts first.
            return if (isSeen == other.isSeen && isBeginInfo == other.isBeginInfo) 0 else if (isSeen != other.isSeen) (if (!isSeen) -1 else 1) else if (isBeginInfo) -1 else 1
        }
        return 0
    }

    override fun toString(): String {
        // A text of "Done" with isSeen true gives "Done 1".
        return text +
                " " +
                if (isSeen) "1" else "0"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }
}
