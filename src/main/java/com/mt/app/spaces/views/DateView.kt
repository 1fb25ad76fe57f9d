/*
 * Shows a date string reformatted by Toolkit.normalizeDate and reformats it every 10 seconds.
 * setText stores the raw text in mOrigin and displays the formatted result instead. Each
 * constructor posts mUpdateData once outside edit mode. The runnable stops rescheduling once it
 * runs while the view is not attached, and onAttachedToWindow does not post it again.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.mt.app.spaces.classes.Toolkit

/**
 * Date view with auto refresh functions
 */
class DateView : AppCompatTextView {
    var isAttached : Boolean = false
    private var mOrigin: String? = null
    private var mNow: String = "только что"

    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            this.post(mUpdateData)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (!isInEditMode) {
            this.post(mUpdateData)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        if (!isInEditMode) {
            this.post(mUpdateData)
        }
    }

    /**
     * Calls super.setText directly so the formatted text is not stored as a new original. mOrigin
     * must be non-null.
     */
    private fun process(): String {
        val s = Toolkit.normalizeDate(mOrigin!!, true, mNow)
        super.setText(s, BufferType.NORMAL)
        return s
    }

    private val mUpdateData = object : Runnable {
        override fun run() {
            if (!isAttached) {
                return
            }

            if (!TextUtils.isEmpty(mOrigin)) {
                process()
            }

            this@DateView.postDelayed(this, 10000)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        isAttached = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        isAttached = false
    }

    /**
     * Outside edit mode, clears the text first and keeps the raw value for the periodic refresh.
     */
    override fun setText(text: CharSequence, type: BufferType) {
        if (isInEditMode) {
            super.setText(text, type)
        } else {
            super.setText("", type)
            mOrigin = text.toString()
            process()
        }
    }
}
