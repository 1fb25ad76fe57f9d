package com.mt.app.spaces.classes.html.themes

import android.graphics.Typeface

/**
 * Colour (RGB, the callers make it opaque) and Typeface style of one kind of code token.
 */
class Style(private val color: Int, private val typeface: Int = Typeface.NORMAL) {

    fun getColor(): Int = color

    fun getTypeface(): Int = typeface
}
