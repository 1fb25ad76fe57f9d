/*
 * Shows an author line as either a community or a user, with optional tap handling. setModel takes
 * the community branch when commName is present: it bolds the community name, appends the person's
 * name in parentheses in a muted color and shows a tinted community icon. Otherwise it hides the
 * icon and builds a user line from an optional prefix, a tagged icon, the name, an optional grant
 * and optional extra text. In both branches the name range can become a ClickableSpan that runs
 * clickAction if it is set, and otherwise redirects to siteUrl. The constructors inflate the
 * layout and save the default text colors, which setModel restores unless an XML color was given.
 */
package com.mt.app.spaces.views.author

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.author.AuthorUserModel
import java.io.IOException

class AuthorUserView : LinearLayout {
    /**
     * This field is set only by the attribute constructor and stays 0 otherwise. A nonzero value
     * stops setModel from changing the text color.
     */
    private var mColor = 0
    private val mAuthorView: TextView
    private val mAuthorIcon: AppCompatImageView
    /**
     * These are the inflated text colors, saved so that a reused view can drop the frozen warning
     * color.
     */
    private val mDefaultColors: ColorStateList
    /**
     * When set, this replaces the siteUrl redirect in both clickable spans.
     */
    var clickAction: (() -> Unit)? = null
    /**
     * This clears all four paddings of the icon, not only the left one.
     */
    fun removeLeftPadding() {
        mAuthorIcon.setPadding(0, 0, 0, 0)
    }

    fun setModel(model: AuthorUserModel) {
        // ClickableSpan receives taps only when a movement method is installed, so it is installed
        // only when a siteUrl exists.
        if (!TextUtils.isEmpty(model.siteUrl)) {
            mAuthorView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            mAuthorView.movementMethod = null
        }
        if (!TextUtils.isEmpty(model.commName)) {
            val commName = StringBuilder()
            commName.append(model.commName)
            if (!TextUtils.isEmpty(model.name)) {
                // There is no space before the parenthesis: "Club" and "Ann" give "Club(Ann)",
                // bold on 0..4 and the subname color on 4..9.
                commName.append("(").append(model.name).append(")")
            }
            val commNameSpanned = SpannableString(commName)
            commNameSpanned.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                model.commName!!.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The community name is clickable only when no person name follows it.
            if (TextUtils.isEmpty(model.name) && !TextUtils.isEmpty(model.siteUrl)) {
                commNameSpanned.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            if (clickAction != null) {
                                clickAction?.invoke()
                            } else if (!TextUtils.isEmpty(model.siteUrl)) {
                                MainActivity.redirectOnClick(
                                    widget,
                                    model.siteUrl!!,
                                    Intent.FLAG_ACTIVITY_NO_HISTORY
                                )
                            }
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = false
                        }
                    },
                    0,
                    model.commName!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            if (!TextUtils.isEmpty(model.name)) {
                val unselCol = SpacesApp.c(R.color.subname)
                val unselColSpan = ForegroundColorSpan(unselCol)
                commNameSpanned.setSpan(
                    unselColSpan,
                    model.commName!!.length,
                    commName.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            mAuthorView.text = commNameSpanned
            var icon: Drawable
            try {
                // use closes the asset stream once the drawable is decoded. An IOException is only
                // logged, and the icon keeps whatever it showed before.
                icon = SpacesApp.getInstance().assets.open("sidebar/community_2x.png").use {
                    Drawable.createFromStream(it, null)
                }!!
                // SRC_ATOP tints only the icon's opaque pixels, so the icon keeps its shape.
                icon.colorFilter = PorterDuffColorFilter(
                    SpacesApp.c(R.color.lenta_icon),
                    PorterDuff.Mode.SRC_ATOP
                )
                mAuthorIcon.setImageDrawable(icon)
                mAuthorIcon.visibility = VISIBLE
            } catch (e: IOException) {
                Log.e("ERROR", "Bad icon in native item! $e")
            }
        } else {
            mAuthorIcon.visibility = GONE
            mAuthorView.setPadding(Toolkit.dpToPx(4), 0, 0, 0)
            // This is the start index of the name in the final text: 2 for the icon and its
            // no-break space, or the prefix length plus its space plus 2. The prefix "By" gives 5.
            // The bold and clickable spans depend on this offset matching what taggedUserIcon and
            // prepareTextForView produce.
            var USER_NAME_START = 2 // for prefix icon
            val author = StringBuilder()
            if (!TextUtils.isEmpty(model.authorPrefix)) {
                USER_NAME_START = model.authorPrefix!!.length + 1 + 2
            }
            author.append(Toolkit.taggedUserIcon(model.icon)).append("\u00A0")
            author.append(model.name)
            // add grant if not empty
            if (!TextUtils.isEmpty(model.grant)) {
                // A no-break space keeps the grant on the same line as the name.
                author.append("\u00A0").append(model.grant)
            }
            val authorF = TextUtils.concat(
                if (!TextUtils.isEmpty(model.authorPrefix)) TextUtils.concat(
                    model.authorPrefix,
                    " "
                ) else "",
                Toolkit.prepareTextForView(author.toString(), mAuthorView),
                if (!TextUtils.isEmpty(model.authorAdditional)) TextUtils.concat(
                    " ",
                    model.authorAdditional
                ) else ""
            )
            // Both spans end at USER_NAME_START plus the name length, so they cover only the name
            // and not the grant or additional text.
            val userNameSpan = SpannableString(authorF)
            userNameSpan.setSpan(
                StyleSpan(Typeface.BOLD), USER_NAME_START,
                USER_NAME_START + model.name!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            if (!TextUtils.isEmpty(model.siteUrl)) {
                userNameSpan.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (clickAction != null) {
                            clickAction?.invoke()
                        } else if (!TextUtils.isEmpty(model.siteUrl)) {
                            MainActivity.redirectOnClick(
                                widget,
                                model.siteUrl!!,
                                Intent.FLAG_ACTIVITY_NO_HISTORY
                            )
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                }, USER_NAME_START, USER_NAME_START + model.name!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            mAuthorView.text = userNameSpan
            // Strike-through is set or cleared on every call because paint flags persist on a
            // reused TextView.
            if (model.isBlocked()) {
                mAuthorView.paintFlags = mAuthorView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                mAuthorView.paintFlags = mAuthorView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            // The text color changes only when no XML color was given: frozen users get the
            // warning color and all others get the saved defaults.
            if (mColor == 0 && model.isFrozen()) {
                mAuthorView.setTextColor(SpacesApp.c(R.color.warn_text))
            } else if (mColor == 0) {
                mAuthorView.setTextColor(mDefaultColors)
            }
        }
    }

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.user_inline_view, this, true)
        mAuthorView = findViewById(R.id.user)
        mAuthorIcon = findViewById(R.id.user_icon)
        mDefaultColors = mAuthorView.textColors
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        LayoutInflater.from(context).inflate(R.layout.user_inline_view, this, true)
        mAuthorView = findViewById(R.id.user)
        mAuthorIcon = findViewById(R.id.user_icon)
        mDefaultColors = mAuthorView.textColors
        if (attrs != null) {
            // Index 0 of the styled array is read as the color, with colorBlack as the fallback.
            // The array is recycled right after that single read.
            val array = getContext().obtainStyledAttributes(attrs, R.styleable.AuthorUserView)
            mColor = array.getColor(
                0,
                SpacesApp.c(R.color.colorBlack)
            )
            array.recycle()
            mAuthorView.setTextColor(mColor)
        }
    }
}
