package com.mt.app.spaces.classes.html.themes

import android.graphics.Typeface

/**
 * Code highlighting colours, keyed by the prettify style keys.
 */
class ThemeDefault {

    /**
     * Keys without a style of their own are drawn as plain text.
     */
    fun getStyle(key: String): Style = STYLES[key] ?: STYLES["pln"]!!

    companion object {
        private val STYLES = hashMapOf(
            "typ" to Style(0x660066),
            "kwd" to Style(0x000088, Typeface.BOLD),
            "lit" to Style(0x006666),
            "com" to Style(0x880000, Typeface.ITALIC),
            "str" to Style(0x008800),
            "pun" to Style(0x666600),
            "pln" to Style(0x000000),
            "tag" to Style(0x000088, Typeface.BOLD),
            "dec" to Style(0x660066),
            "src" to Style(0x000000),
            "atn" to Style(0x660066),
            "atv" to Style(0x008800),
            "nocode" to Style(0x000000)
        )
    }
}
