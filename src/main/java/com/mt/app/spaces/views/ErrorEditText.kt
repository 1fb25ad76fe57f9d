/*
 * Lets an edit text's drawables react to an error: while the error text is non-empty, the custom
 * has_error attribute joins the view's drawable state, so state lists can style it.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import com.mt.app.spaces.R

class ErrorEditText : AppCompatEditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so that mergeDrawableStates has room for the error state.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        val error = error
        if (error != null && error.isNotEmpty()) AppCompatEditText.mergeDrawableStates(drawableState, STATE_ERROR)
        return drawableState
    }

    companion object {
        private val STATE_ERROR = intArrayOf(R.attr.has_error)
    }
}
