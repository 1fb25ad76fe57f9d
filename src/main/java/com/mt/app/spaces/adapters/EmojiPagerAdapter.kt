/*
 * Shows emoji categories as ViewPager pages, one per category, each a white ScrollView wrapping a
 * single text view built from emoji images. Every emoji is a clickable span that passes its text
 * plus a trailing space to KeyClickListener. Pages are created in instantiateItem, matched to
 * their key by identity in isViewFromObject and removed again in destroyItem.
 */
package com.mt.app.spaces.adapters

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.mt.app.spaces.classes.EmojiCategory
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.views.AnimatedTextView

class EmojiPagerAdapter(var mContext: Context, private val categories: List<EmojiCategory>, var mListener: KeyClickListener) : PagerAdapter() {
    override fun destroyItem(collection: View, position: Int, view: Any) {
        (collection as ViewPager).removeView(view as View)
    }

    override fun getCount(): Int {
        return categories.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        val category = categories[position]
        // The tab title is the category's main emoji rendered through Toolkit.stringFromImage.
        return Toolkit.stringFromImage(category.mainEmoji.fileName)
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val scroll = ScrollView(mContext)
        scroll.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scroll.setBackgroundColor(Color.WHITE)
        val textView = AnimatedTextView(mContext)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // setMargins takes raw pixels, so these margins are not scaled for screen density.
        params.setMargins(8, 8, 8, 8)
        textView.layoutParams = params
        textView.setPadding(0, 0, 0, 16)
        // Without LinkMovementMethod the text view would not route taps to the ClickableSpans.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // i tracks the builder length so each span starts where its emoji was appended.
        var i = 0
        val builder = SpannableStringBuilder()
        for (emoji in categories[position].list) {
            val index = i
            val span1 = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    mListener.keyClickedIndex(emoji.text + " ")
                }
            }
            val spanned = Toolkit.stringFromImage(emoji.fileName)
            builder.append(spanned)
            builder.append(' ')
            // Example: if stringFromImage returns one char per emoji, two emoji get spans 0..1 and
            // 2..3, and the space at 1 stays unclickable.
            builder.setSpan(span1, index, index + spanned.length, 0)
            i += spanned.length + 1
        }
        textView.text = builder
        scroll.addView(textView)
        (collection as ViewPager).addView(scroll)
        // The ScrollView is both the added page and the key object, which is why isViewFromObject
        // compares by identity.
        return scroll
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    interface KeyClickListener {
        fun keyClickedIndex(index: CharSequence?)
    }
}
