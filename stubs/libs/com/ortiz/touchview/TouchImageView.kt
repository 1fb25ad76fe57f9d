// Stand-in for the zoomable image view library, which no registry serves: the picture viewer's
// image view without pinch zoom, so it always stays at zoom 1.
package com.ortiz.touchview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class TouchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    val currentZoom = 1f
}
