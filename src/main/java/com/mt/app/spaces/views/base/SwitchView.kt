package com.mt.app.spaces.views.base

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/**
 * On/off switch row. Only a change made by the user reaches the switch listener; setState does
 * not.
 */
class SwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs) {
    private var mSwitchListener: ((Boolean) -> Unit)? = null
    private var mSilent = false

    init {
        setOnCheckedChangeListener { _, checked -> if (!mSilent) mSwitchListener?.invoke(checked) }
    }

    fun setState(state: Boolean) {
        mSilent = true
        isChecked = state
        mSilent = false
    }

    fun setSwitchListener(listener: (Boolean) -> Unit) {
        mSwitchListener = listener
    }
}
