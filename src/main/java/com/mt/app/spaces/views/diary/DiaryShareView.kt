/*
 * Fills the inflated diary_share layout from a DiaryShareModel. setModel writes an author line and
 * the time, header and subject text passed through Toolkit.processText, and one view per main
 * attachment. Each optional part is shown or hidden on every call, so a view reused for another
 * model shows nothing left over from the previous one.
 */
package com.mt.app.spaces.views.diary

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.diary.DiaryShareModel

class DiaryShareView(context: Context) : LinearLayout(context) {

    private var mHeaderView: TextView
    private var mSubjectView: TextView
    var mAuthorView: TextView
    private var mTimeView: TextView
    private var mAttachContainer: LinearLayout

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.diary_share, this, true)
        mAuthorView = findViewById(R.id.diary_author)
        mTimeView = findViewById(R.id.diary_time)
        mHeaderView = findViewById(R.id.diary_header)
        mSubjectView = findViewById(R.id.diary_subject)
        mAttachContainer = findViewById(R.id.diary_attach_container)
    }

    fun setModel(model: DiaryShareModel) {
        // With commTitle "Club" and author "Writer" the line reads "Club(Writer)", with no space
        // before the bracket. With no commTitle it is just the author, and with a commTitle but no
        // author it is just the title.
        val text = StringBuilder()
        if (!TextUtils.isEmpty(model.commTitle)) {
            text.append(model.commTitle)
            if (!TextUtils.isEmpty(model.author))
                text.append("(").append(model.author).append(")")
        } else
            text.append(model.author)
        mAuthorView.text = text.toString()
        mTimeView.text = model.time
        if (!TextUtils.isEmpty(model.header)) {
            mHeaderView.visibility = View.VISIBLE
            mHeaderView.text = Toolkit.processText(model.header)
        }
        else
            mHeaderView.visibility = View.GONE
        if (!TextUtils.isEmpty(model.subject)) {
            mSubjectView.visibility = View.VISIBLE
            mSubjectView.text = Toolkit.processText(model.subject)
        }
        else
            mSubjectView.visibility = View.GONE

        // mainAttaches must not be null, or this throws. Attach views from an earlier model are
        // cleared first.
        mAttachContainer.removeAllViews()
        if (!model.mainAttaches!!.isEmpty()) {
            mAttachContainer.visibility = View.VISIBLE
            for (i in 0 until model.mainAttaches!!.size)
                // Each attach builds its own view from this context through display.
                mAttachContainer.addView(model.mainAttaches!![i].display(context))
        } else
            mAttachContainer.visibility = View.GONE
    }
}
