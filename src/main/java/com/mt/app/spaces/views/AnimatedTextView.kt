/*
 * Renders text whose ImageSpan drawables can animate and whose ClickableSpan regions respond to
 * touch. Touch points are mapped from view coordinates to a text offset to find a link, which is
 * selected on press and clicked on release. Animatable drawables are started when the text changes
 * or the view attaches, and stopped on detach. While running, each drawable holds this view as its
 * callback, so its frame requests arrive through invalidateDrawable and scheduleDrawable, which
 * post onto the application's shared handler.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import com.mt.app.spaces.SpacesApp

class AnimatedTextView : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    /**
     * Consumes the event only when a press or release lands on a ClickableSpan; every other event,
     * including moves, gets the default handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val text = text
        if (text is Spanned) {
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    var x = event.x.toInt()
                    var y = event.y.toInt()
                    // Converts the touch point to layout coordinates: for example, x=50 with 10 px
                    // of left padding and scrollX 0 gives 40.
                    x -= totalPaddingLeft
                    y -= totalPaddingTop
                    x += scrollX
                    y += scrollY
                    val layout = layout
                    val line = layout.getLineForVertical(y)
                    val offset = layout.getOffsetForHorizontal(line, x.toFloat())
                    // A zero-width range returns the spans covering this offset; when several
                    // overlap, only the first one is used.
                    val links = text.getSpans(offset, offset, ClickableSpan::class.java)
                    if (links.isNotEmpty()) {
                        when (event.action) {
                            MotionEvent.ACTION_UP -> links[0].onClick(this)
                            // The press only highlights the span's range; the click itself fires
                            // on release.
                            MotionEvent.ACTION_DOWN -> if (text is Spannable) {
                                Selection.setSelection(text, text.getSpanStart(links[0]),
                                        text.getSpanEnd(links[0]))
                            }
                        }
                        return true
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        handleAnimationDrawable(true)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For selectable text the layout is drawn a second time, shifted by the padding so it
        // lines up with the text that super drew.
        if (isTextSelectable) {
            val saveCount = canvas.save()
            canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
            layout.draw(canvas)
            canvas.restoreToCount(saveCount)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        handleAnimationDrawable(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handleAnimationDrawable(false)
    }

    override fun invalidateDrawable(dr: Drawable) {
        super.invalidateDrawable(dr)
        invalidate()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, uptimeMillis: Long) {
        // Frames run on the application-wide handler at the drawable's requested uptime;
        // unscheduleDrawable removes the same Runnable from that handler.
        SpacesApp.instance.handler.postAtTime(what, uptimeMillis)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        SpacesApp.instance.handler.removeCallbacks(what)
    }

    private fun handleAnimationDrawable(isPlay: Boolean) {
        val text = text
        if (text is Spanned) {
            text.getSpans(0, text.length, ImageSpan::class.java).forEach {
                val draw = it.drawable
                if (draw is Animatable) {
                    val animatable = draw as Animatable
                    if (isPlay) {
                        draw.callback = this
                        // Passing restart as true makes drawables such as AnimationDrawable begin
                        // again from their first frame.
                        draw.setVisible(true, true)
                        animatable.start()
                    } else {
                        animatable.stop()
                        // Clearing the callback after stopping keeps the detached drawable from
                        // invalidating or scheduling through this view.
                        draw.callback = null
                    }
                }
            }
        }
    }
}
