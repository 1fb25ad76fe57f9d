/*
 * A page navigator built from a PaginationModel: a count button that opens or collapses the
 * panels, previous and next buttons, a row of numbered links and a page-number field with a go
 * button. setModel rebuilds the links and re-enables every control. Each navigation action
 * disables all controls, collapses the panels and posts pageClick to the fragment. The controls
 * stay disabled until setModel or updatePage runs again. setFragment must be called for clicks to
 * reach a fragment, and setModel must run before the previous, next or go buttons are used.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.fragments.RecyclerFragment
import com.mt.app.spaces.models.PaginationModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.base.ButtonView
import java.lang.ref.WeakReference

class PaginationView : LinearLayout {

    /**
     * Held weakly so the view does not keep the fragment alive; it starts empty, so clicks reach
     * no fragment until setFragment is called.
     */
    private var fragmentRef = WeakReference<RecyclerFragment>(null)
    private val mSubContainer: LinearLayout
    private val mPageContainer: LinearLayout
    private val mCountView: ButtonView
    private val mBackButton: ButtonView
    private val mForwardButton: ButtonView
    private val mPageEdit: EditText
    private val mPageButton: ButtonView
    private var mModel: PaginationModel? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.pagination_view, this, true)
        mSubContainer = findViewById(R.id.sub_pages)
        mPageContainer = findViewById(R.id.page_selector)
        mCountView = findViewById(R.id.count)
        mCountView.setTextColor(R.color.grey_to_black)
        mCountView.setOnClickListener {
            // The current visibility is passed as the close flag, so a visible panel collapses and
            // a hidden one expands; the fragment is then told the layout changed.
            toggleSubContainers(mSubContainer.visibility == View.VISIBLE)
            SpacesApp.runUI { fragmentRef.get()?.paginationChanged() }
        }
        mBackButton = findViewById(R.id.prev)
        mBackButton.setTextColor(R.color.button_view_gray)
        mBackButton.setOnClickListener(View.OnClickListener {
            // On page 1 the click does nothing and the controls stay enabled.
            if (mModel!!.currentPage > 1) {
                // Disabling first stops repeated clicks while the page loads; only setModel
                // enables the controls again.
                disableButtons()
                SpacesApp.runUI {
                    fragmentRef.get()?.pageClick(mModel!!.currentPage - 1)
                }
            }
        })
        mForwardButton = findViewById(R.id.next)
        mForwardButton.setTextColor(R.color.button_view_gray)
        mForwardButton.setOnClickListener(View.OnClickListener {
            // On the last page the click is ignored, like the first-page check on the back button.
            if (mModel!!.currentPage < mModel!!.lastPage) {
                disableButtons()
                SpacesApp.runUI {
                    fragmentRef.get()?.pageClick(mModel!!.currentPage + 1)
                }
            }
        })
        mPageEdit = findViewById(R.id.page_edit)
        mPageButton = findViewById(R.id.page_button)
        mPageButton.setTextColorUno(R.color.colorWhite)
        mPageButton.setTextSize(R.dimen.small_text_size)
        mPageButton.allCaps(true)
        mPageButton.onlyTextStyle()
        mPageButton.makeBold()
        mPageButton.setOnClickListener {
            try {
                // Empty or non-numeric text throws NumberFormatException, which the catch below
                // drops silently.
                val page = mPageEdit.text.toString().toInt()
                // The field can still hold an out-of-range value such as "0", because MinMaxFilter
                // lets deletions through, so the range is checked again here. The field is cleared
                // only when the page is accepted.
                if (page >= 1 && page <= mModel!!.lastPage) {
                    disableButtons()
                    mPageEdit.setText("")
                    SpacesApp.runUI {
                        fragmentRef.get()?.pageClick(page)
                    }
                }
            } catch (e: NumberFormatException) {
            }
        }
    }

    /**
     * Disable all buttons and hide the page containers
     */
    private fun disableButtons() {
        mBackButton.isEnabled = false
        mForwardButton.isEnabled = false
        mPageButton.isEnabled = false
        // Numbered links and separators are both disabled.
        val count = mSubContainer.childCount
        for (i in 0 until count) {
            mSubContainer.getChildAt(i).isEnabled = false
        }
        toggleSubContainers(true)
    }

    /**
     * Change visibility of containers [mSubContainer] and [mPageContainer]
     * @param close hide both containers if true, show them otherwise
     */
    private fun toggleSubContainers(close: Boolean) {
        // GONE rather than INVISIBLE, so the collapsed panels take no space in the layout.
        mSubContainer.visibility = if (close) View.GONE else View.VISIBLE
        mPageContainer.visibility = if (close) View.GONE else View.VISIBLE
        mCountView.setIcon(if (close) R.drawable.ic_arrow_down else R.drawable.ic_arrow_up)
    }

    fun setFragment(fragment: RecyclerFragment) {
        fragmentRef = WeakReference(fragment)
    }

    /**
     * Build PaginationView with given [model]
     */
    fun setModel(model: PaginationModel) {
        mModel = model
        // This undoes disableButtons after a navigation.
        mBackButton.isEnabled = true
        mForwardButton.isEnabled = true
        mPageButton.isEnabled = true
        mCountView.text = model.countString
        // The links are rebuilt from scratch on every call, so calling setModel again never
        // duplicates them.
        mSubContainer.removeAllViews()
        // The index is used to spot the last link, which gets a different inset.
        var i = 0
        for (item in model.numberedLinks!!) {
            val v = ButtonView(context, null, item.name!!, true)
            v.setTextColor(R.color.grey_to_black)
            // Zero width with weight 1 gives every link and separator an equal share of the row.
            val params = LayoutParams(0, LayoutParams.WRAP_CONTENT)
            params.weight = 1f
            v.layoutParams = params
            // A name that is not a number leaves page at 0, so that link gets no listener and
            // keeps its default background.
            var page = 0
            try {
                page = item.name!!.toInt()
            } catch (ignored: NumberFormatException) {
            }
            val background: Drawable
            // Example with lastPage 10 and currentPage 3: link "5" becomes clickable with a
            // pressable background, link "3" gets a fixed highlighted background and no listener,
            // and a name outside 1..10 gets neither.
            if (page in 1..model.lastPage) {
                if (page != model.currentPage) {
                    val final = page
                    v.setOnClickListener {
                        disableButtons()
                        SpacesApp.runUI {
                            fragmentRef.get()?.pageClick(final)
                        }
                    }
                    // The third inset is 1 for every link except the last, which gets 0.
                    background = SpacDrawableUtils.getBackgroundListWithInsets(
                        R.color.btn_mail_links_border, R.color.colorWhite,
                        R.color.btn_mail_links_pressed, 0, 0,
                        if (i != model.numberedLinks!!.size - 1) 1 else 0, 1
                    )
                } else {
                    background = SpacDrawableUtils.getBackgroundWithInset(
                        R.color.shadow, R.color.btn_mail_links_pressed,
                        0, 0, if (i != model.numberedLinks!!.size - 1) 1 else 0, 1,
                        true
                    )
                }
                v.background = background
            }
            mSubContainer.addView(v)
            // A separator is added after its link as its own equal-width cell, with no click
            // handler.
            if (!TextUtils.isEmpty(item.separator)) {
                val view = ButtonView(context, null, item.separator!!, true)
                view.setTextColor(R.color.button_view_gray)
                val lp = LayoutParams(0, LayoutParams.WRAP_CONTENT)
                lp.weight = 1f
                view.layoutParams = lp
                view.background = SpacDrawableUtils.getBackgroundWithInset(
                    R.color.btn_mail_links_border, R.color.colorWhite,
                    0, 0, 1, 1
                )
                mSubContainer.addView(view)
            }
            i++
        }
        // This replaces any earlier filters, so the field always follows the current lastPage.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = MinMaxFilter(1, model.lastPage)
        mPageEdit.filters = filters
    }

    /**
     * This is ignored before the first setModel. Otherwise it stores the new page and rebuilds
     * everything, which also re-enables the controls.
     */
    fun updatePage(page: Int) {
        if (mModel != null) {
            mModel!!.currentPage = page
            setModel(mModel!!)
        }
    }

    class MinMaxFilter(private var mIntMin: Int, private var mIntMax: Int) : InputFilter {

        /**
         * The bounds may come in either order: (1, 10, 5) and (10, 1, 5) are both true.
         */
        private fun isInRange(a: Int, b: Int, c: Int): Boolean {
            return if (b > a) c >= a && c <= b else c >= b && c <= a
        }

        override fun filter(
            source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int
        ): CharSequence? {
            try {
                // The candidate value is the old text with dstart..dend replaced by the typed
                // text. "1" plus "2" gives 12, which is rejected when lastPage is 10. A
                // leading "0" gives 0 and is rejected.
                val input = Integer.parseInt(
                    dest.subSequence(0, dstart).toString() +
                        source.subSequence(start, end).toString() +
                        dest.subSequence(dend, dest.length).toString()
                )
                if (isInRange(mIntMin, mIntMax, input)) {
                    // Returning null keeps the typed text unchanged.
                    return null
                }
            } catch (e: NumberFormatException) {
                // A candidate that is not a number, such as the empty text left by clearing the
                // field, lands here.
                e.printStackTrace()
            }
            // Returning "" drops the typed text. For a deletion the typed text is already empty,
            // so deleting always goes through even when the result is out of range; for example,
            // deleting "1" from "10" leaves "0".
            return ""
        }
    }
}
