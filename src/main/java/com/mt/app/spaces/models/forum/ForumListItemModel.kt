package com.mt.app.spaces.models.forum

import android.content.Context
import android.os.Parcelable
import android.view.View
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.diary.DiaryListItemModel
import com.mt.app.spaces.views.forum.ForumListItemView

/**
 * A forum topic in a feed list. The server sends it with the same fields as a diary entry, so the
 * diary model parses, packs and votes for it; only the view differs.
 */
class ForumListItemModel : DiaryListItemModel() {

    val url: String
        get() = getURL()

    override fun display(context: Context): View {
        val view = ForumListItemView(context)
        view.setModel(this)
        return view
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel> = PJModel.parcelableCreator<ForumListItemModel>()
    }
}
