/*
 * Builds the entries of a sidebar menu. Each companion factory creates a MenuItem, sets one of the
 * TYPE_ constants and fills only the fields that kind uses, while views read them through the
 * public getters. Every new instance takes an outerId from a counter shared by all instances. The
 * JSON factories parse a server object and load icons from the app's "sidebar/" assets. They log
 * parse and IO errors and still return the partly filled item with its type set, so callers never
 * get an exception from them.
 */
package com.mt.app.spaces.classes

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Parcelable
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.base.PJModel
import com.mt.app.spaces.models.files.MusicTrackModel
import java.io.IOException
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class MenuItem : BaseModel {

    /**
     * Stays -1 unless a JSON factory reads an "id". getCustomLinkFromJSON sets it only when the
     * key is present.
     */
    var id = -1
        private set(value) {
            field = value
        }
    //типы
    object SECTION_TYPE {
        const val SHARED_ZONE = 7
    }

    private var mTrack: MusicTrackModel? = null
    val track: MusicTrackModel?
        get() = mTrack
    var text: CharSequence? = null
        private set
    var clickCommand: Command? = null
        private set
    var additionalText: CharSequence? = null
        private set
    var param: String? = null
        private set
    /**
     * Holds a color resource id given to getSeparator, not a packed ARGB value. The color getter
     * resolves it through ContextCompat, so it must be a valid resource id by the time color is
     * read.
     */
    private var mColor = 0
    private var mDrawable: Drawable? = null
    var iconName: String? = null
        private set

    var imageUrl: String? = null
        private set
    var settingsURL: String? = null
        private set
    var counter = 0
        private set
    var counterUrl: String? = null
        private set
    var url: String? = null
        private set
    var additionalCounter = 0
        private set
    var additionalDrawable: Drawable? = null
        private set
    var type: Int = 0
        private set
    override var outerId: Int = -1

    constructor() {
        outerId = newCount
    }

    /**
     * Задаём трек, а вместе с ним название и исполнителя
     * @param trackModel
     */
    fun setTrack(trackModel: MusicTrackModel) {
        // Overwrites text and additionalText with the track's title and artist, replacing anything
        // set before.
        this.mTrack = trackModel
        text = trackModel.getTitle()
        additionalText = trackModel.getArtist()
    }

    /**
     * Draws a fresh number from the same shared counter and replaces the outerId assigned in the
     * constructor.
     */
    fun changeIndex() {
        outerId = newCount
    }

    fun setText(text: String?) {
        this.text = text
    }

    fun setAdditionalText(text: String?) {
        additionalText = text
    }

    /**
     * Falls back to a new transparent drawable when no icon was loaded, so callers never get null.
     * Each read without an icon builds a new ColorDrawable.
     */
    val drawable: Drawable
        get() = mDrawable ?: ColorDrawable(Color.TRANSPARENT)
    val color: Int
        get() = ContextCompat.getColor(SpacesApp.instance, mColor)

    fun clearCounter() {
        counter = 0
    }

    val count: Int
        get() = 0

    /**
     * Each read increments globalCount before returning it. The first instance gets 1 and the next
     * gets 2, and a read that is not used still consumes a number.
     */
    val newCount: Int
        @Synchronized get() = ++globalCount

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_SEPARATOR = 1
        const val TYPE_USER = 2
        const val TYPE_LOGO = 5
        const val TYPE_SERVICE_LINK = 6
        const val TYPE_TITLE = 7
        const val TYPE_CUSTOM_ICON_LINK = 8
        const val TYPE_SEARCH = 9
        const val TYPE_PLAYER = 10
        const val TYPE_NATIVE_ITEM = 11
        private var globalCount = 0

        fun getLogo(): MenuItem {
            val mi = MenuItem()
            mi.type = TYPE_LOGO
            return mi
        }

        fun getUser(): MenuItem {
            val mi = MenuItem()
            mi.type = TYPE_USER
            return mi
        }

        fun getSearch(url: String?, param: String?): MenuItem {
            val mi = MenuItem()
            mi.type = TYPE_SEARCH
            mi.url = url
            mi.param = param
            return mi
        }

        fun getPlayer(title: String?, artist: String?): MenuItem {
            val mi = MenuItem()
            mi.type = TYPE_PLAYER
            mi.text = title
            mi.additionalText = artist
            return mi
        }

        fun getTitle(title: String?, url: String?, settings: String?): MenuItem {
            val mi = MenuItem()
            mi.type = TYPE_TITLE
            mi.text = title
            mi.url = url
            mi.settingsURL = settings
            return mi
        }

        fun getString(text: String?): MenuItem {
            val mi = MenuItem()
            mi.type = TYPE_ITEM
            mi.text = text
            return mi
        }

        /**
         * "id", "full_name" and "URL" are read in order, and the first missing one skips the rest
         * of that block, including the friend counters. The icon block below still runs. The cake
         * icon is added only when "friends_borned_today_cnt" is above 0, and an absent key counts
         * as 0.
         */
        fun getServiceLinkFromJSON(json: JSONObject, isDark: Boolean): MenuItem {
            val menuItem = MenuItem()
            try {
                menuItem.id = json.getInt("id")
                menuItem.setText ( json.getString("full_name"))
                menuItem.url = json.getString("URL")
                if (json.has("friends_count")) menuItem.additionalCounter = json.getInt("friends_count")
                if (json.optInt("friends_borned_today_cnt", 0) > 0) {
                    try {
                        val input = SpacesApp.instance.assets.open("sidebar/cake_2x.png")
                        menuItem.additionalDrawable = input.use { Drawable.createFromStream(it, null) }
                    } catch (e: IOException) {
                        Log.e("ERROR", "bad friends icon $e")
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            try {
                // A name like "mail_bright.png" becomes "mail_white_2x.png" in the dark theme and
                // "mail_2x.png" otherwise. "options_bright.png" maps to "menu". A name that does
                // not match the pattern is opened from the assets unchanged.
                var drawableName = json.getString("icon")
                val matcher = Pattern
                        .compile("([\\w]+)_bright.png").matcher(drawableName)
                if (matcher.find()) {
                    val finalName = if ("options" == matcher.group(1)) "menu" else matcher.group(1)
                    drawableName = if (isDark) "${finalName}_white_2x.png" else "${finalName}_2x.png"
                }
                val input = SpacesApp.instance.assets.open("sidebar/$drawableName")
                menuItem.mDrawable = input.use { Drawable.createFromStream(it, null) }
            } catch (e: JSONException) {
                Log.e("ERROR", "bad menu icon $e")
            } catch (e: IOException) {
                Log.e("ERROR", "bad menu icon $e")
            }
            // Set after both blocks, so the item is a service link even when parsing or icon
            // loading failed.
            menuItem.type = TYPE_SERVICE_LINK
            return menuItem
        }

        fun getCustomLinkFromJSON(json: JSONObject, isDarkTheme: Boolean): MenuItem {
            val menuItem = MenuItem()
            try {
                if (json.has("id")) menuItem.id = json.getInt("id")
                // The title is parsed as HTML, so text holds styled text rather than the raw
                // markup.
                menuItem.text = HtmlCompat.fromHtml(json.getString("title"), 0)
                menuItem.url = json.getString("URL")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            try {
                // Precedence is the icon name, then the image URL, then the bundled links icon.
                // Only the last case loads a drawable here; the other two leave drawable at its
                // transparent fallback.
                if (json.has("icon")) menuItem.iconName = json.getString("icon") else if (json.has("image")) {
                    menuItem.imageUrl = json.getString("image")
                } else {
                    val id = if (isDarkTheme) "links_white_2x.png" else "links_2x.png"
                    val input = SpacesApp.instance.assets.open("sidebar/$id")
                    menuItem.mDrawable = input.use { Drawable.createFromStream(it, null) }
                }
                // A JSON null counter is skipped like an absent one. Once a counter is present,
                // "counterURL" is required. If it is missing, counter is already set when the
                // error is logged.
                if (json.has("counter") && !json.isNull("counter")) {
                    menuItem.counter = json.getInt("counter")
                    menuItem.counterUrl = json.getString("counterURL")
                }
            } catch (e: JSONException) {
                Log.e("ERROR", "bad menu icon $e")
            } catch (e: IOException) {
                Log.e("ERROR", "bad menu icon $e")
            }
            // With neither iconName nor imageUrl, the item uses the bundled drawable and is
            // treated as a plain service link. Otherwise it becomes a custom icon link, and the
            // icon comes from the name or URL.
            menuItem.type = if (menuItem.iconName == null && menuItem.imageUrl == null) TYPE_SERVICE_LINK else TYPE_CUSTOM_ICON_LINK
            return menuItem
        }

        fun getSeparator(color: Int): MenuItem {
            val mi = MenuItem()
            mi.type = TYPE_SEPARATOR
            mi.mColor = color
            return mi
        }

        /**
         * icon is a base name. For example, "friends" loads "friends_white_2x.png" in the dark
         * theme and "friends_2x.png" otherwise. If the asset is missing, the item keeps the
         * transparent fallback drawable.
         */
        fun getNativeItem(isDarkTheme: Boolean, title: String?, icon: String, clickCommand: Command?): MenuItem {
            val menuItem = MenuItem()
            menuItem.type = TYPE_NATIVE_ITEM
            menuItem.clickCommand = clickCommand
            menuItem.text = title
            try {
                val id = if (isDarkTheme) "${icon}_white_2x.png" else icon + "_2x.png"
                val input = SpacesApp.instance.assets.open("sidebar/$id")
                menuItem.mDrawable = input.use { Drawable.createFromStream(it, null) }
            } catch (e: IOException) {
                Log.e("ERROR", "Bad icon in native item! $e")
            }
            return menuItem
        }

        /**
         * Parcelable creator, built by PJModel's generic helper for MenuItem.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<out PJModel?> = PJModel.parcelableCreator<MenuItem?>()
    }
}
