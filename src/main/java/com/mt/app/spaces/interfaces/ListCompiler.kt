package com.mt.app.spaces.interfaces

import androidx.appcompat.app.AppCompatActivity

/**
 * Gathers the media of a whole list for a viewer, and finds the item again when the viewer
 * returns at position of that gathered list.
 */
interface ListCompiler<T> {
    fun compile(): ArrayList<T>

    fun viewerReturn(activity: AppCompatActivity, position: Int)
}
