/*
 * Contract for music player views; the position and total setters return the view so calls can be
 * chained.
 */
package com.mt.app.spaces.views.files

interface IMusicView {
    fun setPosition(position: Int): IMusicView

    fun setTotal(position: Int): IMusicView

    fun setState(state: Int)

    fun setBuffered(percents: Int)
}
