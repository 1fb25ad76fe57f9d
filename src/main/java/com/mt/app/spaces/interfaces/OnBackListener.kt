package com.mt.app.spaces.interfaces

/**
 * Asked by AppActivity before it handles back; true means the back press was consumed.
 */
interface OnBackListener {
    fun onBackPressed(): Boolean
}
