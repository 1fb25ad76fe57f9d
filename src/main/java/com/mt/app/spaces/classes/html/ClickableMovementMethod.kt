package com.mt.app.spaces.classes.html

import android.text.Selection
import android.text.Spannable
import android.text.method.BaseMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * Handles taps on ClickableSpans only. Any other touch is left unhandled, so a TextView that is not
 * clickable passes it on to its parent, and no text gets selected.
 */
class ClickableMovementMethod : BaseMovementMethod() {

    override fun canSelectArbitrarily(): Boolean = false

    override fun initialize(widget: TextView, text: Spannable) {
        Selection.removeSelection(text)
    }

    /**
     * The span is looked up on ACTION_DOWN as well, because a view that returns false there gets
     * no ACTION_UP.
     */
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) return false

        val layout = widget.layout ?: return false
        val x = event.x - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        // A touch beside the text of the line is not on a link.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return false

        val offset = layout.getOffsetForHorizontal(line, x)
        val links = buffer.getSpans(offset, offset, ClickableSpan::class.java)
        if (links.isEmpty()) return false

        if (action == MotionEvent.ACTION_UP) links[0].onClick(widget)
        return true
    }

    companion object {
        private var sInstance: ClickableMovementMethod? = null

        fun getInstance(): ClickableMovementMethod {
            return sInstance ?: ClickableMovementMethod().also { sInstance = it }
        }
    }
}
