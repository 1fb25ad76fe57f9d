/*
 * Renders a shared item as a bold title above an embedded object view taken from a ShareModel.
 * Construction inflates the share layout, picks one of two object containers from the model's
 * objectType and hides the other, then fills the title and inserts the object's view into the
 * chosen container. The order matters: compose dereferences the title view and container that init
 * assigns, so the model must be non-null at construction. Two layouts are equal only when they
 * hold the very same model instance.
 */
package com.mt.app.spaces.views.layouts

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.ShareModel

class ShareLayout @JvmOverloads constructor(private val mContext: Context, private var mShareModel: ShareModel?, attrs: AttributeSet? = null) : LinearLayout(mContext, attrs) {
    private var mTitleView: TextView? = null
    private var mShareContainer: LinearLayout? = null
    private var mObjectView: View? = null

    init {
        init()
        compose()
    }

    private fun compose() {
        mTitleView!!.text = mShareModel!!.title
        mTitleView!!.setTypeface(null, Typeface.BOLD)
        if (mShareModel!!.titleURL != null) {
            // The listener is attached only when titleURL is set at compose time, and it rereads
            // titleURL on each tap.
            mTitleView!!.setOnClickListener { v ->
                val url = mShareModel!!.titleURL!!
                MainActivity.redirectOnClick(v, url)
            }
        }
        // Cleared first so the container holds at most the one object view added below.
        mShareContainer!!.removeAllViews()
        if (mShareModel!!.objectModel != null) {
            mObjectView = mShareModel!!.objectModel!!.display(context)
            if (null != mObjectView) {
                mObjectView?.let { Toolkit.deleteViewFromParent(it) }
                mShareContainer!!.addView(
                    mObjectView,
                    LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
    }

    private fun init() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.share, this, true)
        mTitleView = findViewById(R.id.share_title)
        // These object types are placed in the message container
        if (listOf(
                19,
                80
            ).contains(mShareModel!!.objectType)
        ) {
            mShareContainer = findViewById(R.id.share_message_object_container)
            findViewById<View>(R.id.share_object_container).visibility = View.GONE
        } else {
            mShareContainer = findViewById(R.id.share_object_container)
            findViewById<View>(R.id.share_message_object_container).visibility = View.GONE
        }
    }

    override fun equals(obj: Any?): Boolean {
        if (null == obj) return false
        if (obj === this) return true
        // This compares the models by identity, because !(a !== b) is a === b, so two layouts
        // whose models are equal but distinct instances are not equal.
        return if (obj !is ShareLayout) false else !(mShareModel !== obj.mShareModel)
    }

    override fun hashCode(): Int {
        return mShareModel?.hashCode() ?: 0
    }
}
