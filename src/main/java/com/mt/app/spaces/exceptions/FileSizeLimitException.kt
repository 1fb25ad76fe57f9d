/*
 * Exception whose message joins the localized maximum-file-size text with a fixed byte limit
 * formatted for display.
 */
package com.mt.app.spaces.exceptions

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit

class FileSizeLimitException(size: Long) : Exception(SpacesApp.s(R.string.max_file_size) + " " + Toolkit.formatFileSize(209715200L)) {

    companion object {
        private const val serialVersionUID: Long = 7508759676299243469L
    }

}
