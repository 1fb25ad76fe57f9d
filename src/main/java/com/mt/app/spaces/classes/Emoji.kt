/*
 * Builds emoji picker data from the emoji_full.json asset. Each entry of its Categories array
 * becomes an EmojiCategory holding the category name, its emojis and an icon emoji. In each
 * category's smiles object, every key is an emoji text and its value names a file, and emojis that
 * repeat a file are dropped. A JSONException stops parsing and returns the categories read so far,
 * which may be none.
 */
package com.mt.app.spaces.classes

import org.json.JSONException

class Emoji(
        val text: String,
        val fileName: String
){
    /**
     * String conversion yields the emoji text itself.
     */
    override fun toString(): String {
        return text
    }

    companion object {

        fun getAll() : List<EmojiCategory> {
            val list = ArrayList<EmojiCategory>()
            try {
                val obj = Toolkit.loadJSONFromAsset("emoji_full.json")
                if(obj != null) {
                    val arr = obj.getJSONArray("Categories")
                    if(arr != null){
                        val n = arr.length()
                        for(i in 0 until n){
                            val categoryObj = arr.getJSONObject(i)
                            val emojis = categoryObj.getJSONObject("smiles")
                            val fileNames = emojis.keys()
                            val emojiList = ArrayList<Emoji>()
                            // This set is reset for each category, so the same file may still
                            // appear in several categories.
                            val alreadyAddedFiles = HashSet<String>()
                            while (fileNames.hasNext()){
                                val text = fileNames.next()
                                val uniqueTag = emojis.getString(text)
                                // Only the first text for each file is kept
                                if(!alreadyAddedFiles.contains(uniqueTag)){
                                    emojiList.add(Emoji(text, uniqueTag))
                                    alreadyAddedFiles.add(uniqueTag)
                                }
                            }
                            val name = categoryObj.getString("name")
                            val iconName: String = categoryObj.getString("icon")
                            // The icon emoji has empty text, so only its file name carries
                            // information.
                            val mainEmoji = Emoji("", iconName)
                            list.add(
                                    EmojiCategory(
                                            name,
                                            emojiList,
                                            mainEmoji
                                    )
                            )
                        }
                    }
                }
            }
            catch (e: JSONException){
                e.printStackTrace()
            }
            return list
        }

    }
}
