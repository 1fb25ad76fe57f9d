/*
 * Groups a named category's emojis with the emoji used as its icon.
 */
package com.mt.app.spaces.classes

class EmojiCategory(
        val name: String,
        val list: List<Emoji>,
        val mainEmoji: Emoji
)
