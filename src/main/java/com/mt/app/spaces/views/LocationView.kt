/*
 * Builds a wrapping row of TextViews that shows a path of LocationItem entries, each item preceded
 * by a separator once another view comes before it. The type chosen at construction picks the
 * look: STANDARD is centred bold capitals with ">" separators, LOWER is left-aligned with "/"
 * separators, and LOCATION_BAR adds a padded background, a home icon first and icon separators.
 * All views are built inside init, which each constructor calls after setting the fields it reads.
 * Clicking a linked item either redirects to its URL or passes its id to the click command.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.JustifyContent
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.Const

class LocationView : FlexboxLayout {

    /**
     * Holds one of the LOCATION_TYPE values and is read throughout init to pick margins,
     * separators and item styling.
     */
    private var type: Int = LOCATION_TYPE.STANDARD
    private var titleView: TextView? = null
    /**
     * When false, the last item is drawn as black text with no click listener.
     */
    private var lastClickable: Boolean = false

    /**
     * Read only when an item is clicked, so a command set after construction still takes effect;
     * it receives the item id when the item has no URL.
     */
    private var clickCommand: ((Int) -> Unit)? = null

    object LOCATION_TYPE {
        const val STANDARD = 1
        const val LOWER = 2
        const val LOCATION_BAR = 3
    }

    /**
     * Parcelable path entry holding an id, a name that may contain HTML, and an optional URL.
     */
    class LocationItem(val id: Int, private val mName: String?, val URL: String?) : Parcelable {

        /**
         * Decodes the HTML on every read, so "A &amp; B" shows as "A & B"; mName must be non-null
         * when this is read.
         */
        val name: String
            get() = HtmlCompat.fromHtml(mName!!, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

        override fun describeContents(): Int {
            return 0
        }

        override fun toString() = "$id:  $name, $URL"

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeInt(id)
            // Writes the raw mName, so an item read back decodes its name the same way.
            out.writeString(mName)
            out.writeString(URL)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<LocationItem> = object : Parcelable.Creator<LocationItem> {

                override fun createFromParcel(parcel: Parcel): LocationItem {
                    return LocationItem(parcel)
                }

                override fun newArray(size: Int): Array<LocationItem?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Reads the fields in the order writeToParcel writes them: the int first, then the two
         * strings.
         */
        private constructor(parcel: Parcel) : this(
                id = parcel.readInt(),
                mName = parcel.readString(),
                URL = parcel.readString()
        )
    }


    /**
     * The fields are assigned before init runs because init reads type, titleView and
     * lastClickable while it builds the children.
     */
    constructor(context: Context?, title: TextView?, items: List<LocationItem>, type: Int) : super(context) {
        this.type = type
        this.titleView = title
        init(items)
    }

    constructor(context: Context?, items: List<LocationItem>) : super(context) {
        type = LOCATION_TYPE.STANDARD
        init(items)
    }

    constructor(context: Context?, items: List<LocationItem>, type: Int) : super(context) {
        this.type = type
        init(items)
    }

    constructor(context: Context?, items: List<LocationItem>, type: Int, lastClickable: Boolean) : super(context) {
        this.type = type
        this.lastClickable = lastClickable
        init(items)
    }

    fun setClickCommand(clickCommand: (Int) -> Unit) {
        this.clickCommand = clickCommand
    }

    /**
     * Only adds views and never removes any, so a second call appends a second full set after the
     * first.
     */
    fun init(items: List<LocationItem>) {

        // LOWER makes the last item clickable whatever the constructor was given.
        if (type == LOCATION_TYPE.LOWER)
            lastClickable = true

        // The title is placed first but does not set firstBoolean, so no separator follows it.
        if (this.titleView != null) {
            addView(this.titleView)
        }

        if (type == LOCATION_TYPE.LOCATION_BAR) {
            background = SpacesApp.d(R.drawable.button_view_state)
        }

        val layoutParams = LayoutParams(
                FlexboxLayout.LayoutParams.MATCH_PARENT,
                FlexboxLayout.LayoutParams.WRAP_CONTENT)
        // STANDARD rows are centred with vertical margins, and the other types start at the left,
        // with LOCATION_BAR also padded.
        if (this.type == LOCATION_TYPE.STANDARD) {
            layoutParams.topMargin = Toolkit.dpToPx(8)
            layoutParams.bottomMargin = Toolkit.dpToPx(4)
            justifyContent = JustifyContent.CENTER
        } else {
            if (this.type == LOCATION_TYPE.LOCATION_BAR) {
                setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(10), Toolkit.dpToPx(6), Toolkit.dpToPx(10))
            }
            justifyContent = JustifyContent.FLEX_START
        }
        this.layoutParams = layoutParams
        // Wrapping lets a long path continue onto further lines instead of being cut off.
        flexWrap = FlexWrap.WRAP


        // True once some view sits before the next item; the home view sets it, so in LOCATION_BAR
        // even the first item gets a separator.
        var firstBoolean: Boolean
        if (this.type == LOCATION_TYPE.LOCATION_BAR) {

            val homeView = TextView(context)

            val icon: Drawable = SpacesApp.d(R.drawable.ic_home)
            // mutate keeps the tint on this copy, so other users of the same drawable are not
            // recoloured.
            icon.mutate().colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.location_link), PorterDuff.Mode.SRC_IN)

            icon.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))
            homeView.setCompoundDrawables(icon, null, null, null)

            homeView.text = ""

            // The home icon always redirects to Const.domain.
            homeView.setOnClickListener { view -> MainActivity.redirectOnClick(view, Const.domain) }

            homeView.contentDescription = SpacesApp.s(R.string.main_page)
            homeView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )

            homeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
            homeView.gravity = Gravity.CENTER_VERTICAL

            homeView.setPadding(Toolkit.dpToPx(8), 0, Toolkit.dpToPx(4), 0)

            addView(homeView)
            firstBoolean = true
        } else {
            firstBoolean = false
        }

        for ((index, item) in items.withIndex()) {
            val locParams: LinearLayout.LayoutParams
            val separateView: View

            // A separator goes before every item that follows another view
            if (firstBoolean) {
                if (type == LOCATION_TYPE.LOCATION_BAR) {
                    locParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)

                    val separatorTextView = TextView(context)
                    val icon: Drawable = SpacesApp.d(R.drawable.ic_location_separator).mutate()

                    icon.setBounds(0, 0, Toolkit.dpToPx(20), Toolkit.dpToPx(20))

                    separatorTextView.setCompoundDrawables(icon, null, null, null)
                    separatorTextView.text = ""
                    separatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                    separatorTextView.gravity = Gravity.CENTER_VERTICAL
                    separateView = separatorTextView

                } else {
                    locParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)

                    val separatorTextView = TextView(context)

                    // LOWER uses a vertically centred "/", and STANDARD uses a bold ">".
                    separatorTextView.text = if (this.type == LOCATION_TYPE.LOWER) "/" else ">"
                    if (type == LOCATION_TYPE.LOWER) {
                        separatorTextView.gravity = Gravity.CENTER_VERTICAL
                    } else {
                        separatorTextView.setTypeface(null, Typeface.BOLD)
                    }
                    separateView = separatorTextView
                }

                locParams.leftMargin = Toolkit.dpToPx(4)
                locParams.rightMargin = Toolkit.dpToPx(4)
                this.addView(separateView, locParams)
            }

            val itemView = TextView(context)

            itemView.text = item.name


            // STANDARD items are bold capitals at the main text size, and the other types are
            // centred vertically.
            if (type == LOCATION_TYPE.STANDARD) {
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                itemView.setTypeface(null, Typeface.BOLD)
                itemView.isAllCaps = true
            } else {

                if (type == LOCATION_TYPE.LOCATION_BAR) {
                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                }
                itemView.gravity = Gravity.CENTER_VERTICAL
            }

            // With three items, only index 2 matches, so it is black and gets no listener unless
            // lastClickable is set.
            if (index >= (items.size - 1) && !lastClickable) {
                itemView.setTextColor(SpacesApp.c(R.color.colorBlack))
            } else {

                if (type == LOCATION_TYPE.LOCATION_BAR) {
                    itemView.setTextColor(SpacesApp.c(R.color.location_link))
                } else {
                    itemView.setTextColor(SpacesApp.c(R.color.link))
                }


                // A non-empty URL wins, and the click command is called only when the URL is null
                // or empty.
                itemView.setOnClickListener { view ->
                    if (!item.URL.isNullOrEmpty()) {
                        MainActivity.redirectOnClick(view, item.URL)
                    } else {
                        clickCommand?.invoke(item.id)
                    }
                }
            }

            this.addView(itemView)
            // Set after each item, so the next one in the list is given a separator.
            firstBoolean = true
        }
    }
}
