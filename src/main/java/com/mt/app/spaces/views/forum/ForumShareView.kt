/*
 * Shows a shared forum post as a card. The constructor inflates the layout and looks up its text
 * views and attachment container once. setModel then fills them from a ForumShareModel, hiding any
 * part whose source is empty. Attachments are turned into child views by each entry's own display
 * call.
 */
package com.mt.app.spaces.views.forum

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.forum.ForumShareModel

class ForumShareView : LinearLayout {
    private val mAuthorView: TextView
    private val mTimeView: TextView
    private val mHeaderView: TextView
    private val mSubjectView: TextView
    private val mAttachContainer: LinearLayout


    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.forum_share, this, true)
        mAuthorView = findViewById(R.id.forum_author)
        mTimeView = findViewById(R.id.forum_time)
        mHeaderView = findViewById(R.id.forum_header)
        mSubjectView = findViewById(R.id.forum_subject)
        mAttachContainer = findViewById(R.id.forum_attach_container)
    }


    fun setModel(model: ForumShareModel) {
        val author = StringBuilder()

        // With a community title the line reads "X(Y)", where X is commTitle and Y is the author.
        // Otherwise it shows the author alone.
        if (!TextUtils.isEmpty(model.commTitle)) {
            author.append(model.commTitle).append("(")
                .append(model.author).append(")")
        } else {
            author.append(model.author)
        }

        mAuthorView.text = author.toString()
        mTimeView.text = model.time
        if (!TextUtils.isEmpty(model.header)) {
            mHeaderView.text = Toolkit.processText(model.header)
            mHeaderView.visibility = VISIBLE
        } else {
            mHeaderView.visibility = GONE
        }
        if (!TextUtils.isEmpty(model.subject)) {
            mSubjectView.text = Toolkit.processText(model.subject)
            mSubjectView.visibility = VISIBLE
        } else {
            mSubjectView.visibility = GONE
        }
        // mainAttaches is force-unwrapped, so a null list throws here rather than hiding the
        // container.
        if (model.mainAttaches!!.isNotEmpty()) {
            // Clearing before adding keeps attachment views from a previously bound model out of
            // the list. In the empty branch the old views are left in place but hidden.
            mAttachContainer.removeAllViews()
            for (i in model.mainAttaches!!.indices) {
                mAttachContainer.addView(model.mainAttaches!![i].display(context))
            }
            mAttachContainer.visibility = VISIBLE
        } else {
            mAttachContainer.visibility = GONE
        }
    }
}
