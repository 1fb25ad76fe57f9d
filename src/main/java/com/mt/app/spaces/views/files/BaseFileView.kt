/*
 * Open LinearLayout base for file views, built from a context alone.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.widget.LinearLayout

open class BaseFileView : LinearLayout {
    constructor(context: Context) : super(context)
}
