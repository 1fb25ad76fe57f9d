/*
 * Unpacks the sub-comments block of a comment: a count, a list of CommentModel, expand, replies
 * and collapse links, and a collapse text. The no-argument constructor runs init, so a fresh
 * instance has an empty list and empty texts. setAttributes lets the base class fill the annotated
 * fields from JSON, then copies the expand link's raw text into expandText, which has no JSON key
 * of its own. equals compares texts, the replies link, the list and the count, but not the expand
 * or collapse link.
 */
package com.mt.app.spaces.models.comments

import android.os.Parcelable
import android.text.TextUtils
import androidx.core.util.ObjectsCompat
import com.mt.app.spaces.models.LinkModel
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.ModelField
import com.mt.app.spaces.models.base.PJModel
import org.json.JSONObject

/**
 * This model created for unpack subcomments object from JSON object
 *
 */
class SubCommentsModel : BaseModel {

    @ModelField(json = Contract.COUNT)
    private var count = 0

    @ModelField(json = Contract.LIST)
    var list: ArrayList<CommentModel>? = null
        private set

    @ModelField(json = Contract.EXPAND_LINK)
    private var mExpandLink: LinkModel? = null

    @ModelField(json = Contract.REPLIES_LINK)
    private var mRepliesLink: LinkModel? = null

    @ModelField(json = Contract.COLLAPSE_LINK)
    var collapseLink: LinkModel? = null
        private set

    /**
     * Not annotated, so it is filled only by setAttributes from the expand link's raw text.
     */
    var expandText: String? = null

    @ModelField(json = Contract.COLLAPSE_TEXT)
    var collapseText: String? = null

    constructor() : super() {
        // Calling init here gives a new instance a non-null empty list before any JSON is applied.
        init()
    }

    override fun init() {
        super.init()
        list = ArrayList<CommentModel>()
        count = 0
        collapseLink = null
        mRepliesLink = null
        mExpandLink = null
        expandText = ""
        collapseText = ""
    }

    override fun setAttributes(json: JSONObject): SubCommentsModel {
        // Must run first so that mExpandLink is already populated when it is checked below.
        super.setAttributes(json)

        // When the JSON has no expand link, expandText keeps its earlier value, an empty string
        // after init.
        if (mExpandLink != null) {
            expandText = mExpandLink!!.rawText
        }

        return this
    }

    object Contract : BaseModel.Contract() {
        const val COUNT = "cnt"
        const val EXPAND_LINK = "expand_link"
        const val REPLIES_LINK = "replies_link"
        const val COLLAPSE_LINK = "collapse_link"
        const val COLLAPSE_TEXT = "collapseText"
        const val LIST = "list"
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any = super.clone()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator()
    }

    override fun equals(obj: Any?): Boolean {
        // TextUtils.equals and ObjectsCompat.equals both treat two nulls as equal; the list
        // comparison depends on CommentModel's own equals.
        return obj is SubCommentsModel &&
                        TextUtils.equals(obj.collapseText, collapseText) &&
                        ObjectsCompat.equals(obj.expandText, expandText) &&
                        ObjectsCompat.equals(obj.mRepliesLink, mRepliesLink) &&
                        ObjectsCompat.equals(obj.list, list) &&
                        count == obj.count
    }
}
