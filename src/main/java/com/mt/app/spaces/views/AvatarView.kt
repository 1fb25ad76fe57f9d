/*
 * Square avatar image whose border colour and width follow an online flag. The border widths are
 * shared by all instances and are computed once, by the first constructor that runs, with fixed
 * values used in the layout editor. setOnline updates the flag and calls setup to apply the new
 * border.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.util.AttributeSet
import com.mt.app.spaces.classes.Toolkit

/*
 * Стандартное отображение аватара
 */
class AvatarView : CorneredImageView {
    constructor(context: Context) : super(context) {
        // A value of -1 marks the widths as not yet computed; the first constructor to run fills
        // in both.
        if (WID_ONLINE == -1) {
            if (isInEditMode) {
                WID_ONLINE = 2
                WID_OFFLINE = 1
            } else {
                WID_ONLINE = Toolkit.dp(2f)
                WID_OFFLINE = Toolkit.dp(1f)
            }
        }
        borderWidth = 4
        setSquare(S_BY_WIDTH)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (WID_ONLINE == -1) {
            if (isInEditMode) {
                WID_ONLINE = 2
                WID_OFFLINE = 1
            } else {
                WID_ONLINE = Toolkit.dp(2f)
                WID_OFFLINE = Toolkit.dp(1f)
            }
        }
        borderWidth = 4
        setSquare(S_BY_WIDTH)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        if (WID_ONLINE == -1) {
            if (isInEditMode) {
                WID_ONLINE = 2
                WID_OFFLINE = 1
            } else {
                WID_ONLINE = Toolkit.dp(2f)
                WID_OFFLINE = Toolkit.dp(1f)
            }
        }
        borderWidth = 4
        setSquare(S_BY_WIDTH)
    }

    private var mOnline: Boolean = false

    override fun getBorderColor(): Int = if (mOnline) COLOR_ONLINE else COLOR_OFFLINE

    /**
     * The getter returns the shared width for the current online state, and any assigned value is
     * passed only to the base class.
     */
    override var borderWidth: Int
        get() = if (mOnline) WID_ONLINE else WID_OFFLINE
        set(value) { super.borderWidth = value }

    fun setOnline(online: Boolean) {
        mOnline = online
        setup()
    }

    companion object {
        /**
         * The literal exceeds the Int range, so it is typed Long and converted with toInt().
         */
        private const val COLOR_ONLINE = 0xAA198400.toInt()
        private const val COLOR_OFFLINE = 0x66424242
        private var WID_ONLINE = -1
        private var WID_OFFLINE = -1
    }
}
