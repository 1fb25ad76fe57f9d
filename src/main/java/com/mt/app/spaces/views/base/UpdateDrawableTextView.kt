package com.mt.app.spaces.views.base

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView that redraws when any drawable it is the callback of changes, such as the animated
 * images in its text spans, not only its own compound drawables.
 */
class UpdateDrawableTextView : AppCompatTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun invalidateDrawable(drawable: Drawable) {
        invalidate()
    }
}
