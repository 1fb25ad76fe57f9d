/*
 * Builds a row of selectable tabs with a small caption, shown through the container that Render
 * returns. Constructors set up a vertical container holding the caption row. setTabs stores Tab
 * objects, and invalidateTabs turns each into a clickable view, attaching this row below the
 * caption on the first non-empty call. A click clears every selection and selects the clicked
 * view; for a custom tab it also opens a one-character dialog that writes the tab's value, which
 * the value property then reports. The builder-style setters return this for chaining.
 */
package com.mt.app.spaces.views.containers

import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp

class TabsField : LinearLayout, View.OnClickListener {
    /**
     * Outer vertical layout that callers place on screen; it holds the caption row and, once tabs
     * are set, this view.
     */
    private var container: LinearLayout
    private var titleView: TextView
    private var tabs: Array<Tab>? = null
    private var mDialogTitle: CharSequence? = null

    /**
     * Each constructor only builds the container and caption; this view joins the container later,
     * in invalidateTabs.
     */
    constructor(context: Context?) : super(context) {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        container = LinearLayout(getContext())
        container.setOrientation(LinearLayout.VERTICAL)
        container.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        titleView = createTitleView()
        val v = LinearLayout(getContext())
        v.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        v.addView(titleView)
        container.addView(v)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        container = LinearLayout(getContext())
        container.setOrientation(LinearLayout.VERTICAL)
        container.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        titleView = createTitleView()
        val v = LinearLayout(getContext())
        v.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        v.addView(titleView)
        container.addView(v)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        orientation = HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        container = LinearLayout(getContext())
        container.setOrientation(LinearLayout.VERTICAL)
        container.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        titleView = createTitleView()
        val v = LinearLayout(getContext())
        v.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        v.addView(titleView)
        container.addView(v)
    }

    /**
     * Holds a title and value; its views exist only after createView, so setTitle and TabsField's
     * view-based checks need that call first.
     */
    class Tab(title: CharSequence?, value: String?) {
        private var tabTitleView: TextView? = null
        private var tabView: LinearLayout? = null
        var value: String?
        private var title: CharSequence?
        var isCustom: Boolean = false

        fun createView(context: Context): View {
            tabView = LinearLayout(context)
            tabView!!.setOrientation(LinearLayout.HORIZONTAL)
            tabView!!.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            tabView!!.setBackgroundResource(R.drawable.tab_switcher)
            tabView!!.setClickable(true)
            // Padding is in raw pixels, not density-scaled units.
            tabView!!.setPadding(16, 16, 16, 16)
            // The tag lets onClick recover the Tab from the clicked view.
            tabView!!.setTag(this)
            val textView = TextView(context)
            textView.setText(title)
            textView.setGravity(Gravity.CENTER)
            textView.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f))
            textView.setInputType(InputType.TYPE_CLASS_TEXT)
            tabTitleView = textView
            tabView!!.addView(tabTitleView)
            return tabView!!
        }

        val view: View?
            get() = tabView

        /**
         * Throws if called before createView, because tabTitleView is still null.
         */
        fun setTitle(title: String?) {
            this.title = title
            tabTitleView!!.setText(title)
        }

        init {
            this.title = title
            this.value = value
        }
    }

    /**
     * Requires tabs to be set and createView to have run for each tab, since both are dereferenced
     * with !!.
     */
    private fun clearSelection() {
        for (tab in tabs!!) {
            tab.view!!.setSelected(false)
        }
    }

    private fun createTitleView(): TextView {
        val textView = TextView(getContext())
        textView.setTextSize(12f)
        textView.setTextColor(SpacesApp.c(R.color.small_title))
        return textView
    }

    /**
     * Replaces the tab views and adds this view to the container the first time it runs with
     * non-empty tabs.
     */
    private fun invalidateTabs() {
        val tabs = tabs ?: return
        if (tabs.isEmpty()) {
            return
        }
        // Width 0 with weight 1 splits the row equally: three tabs each get a third of the width.
        val params = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT)
        params.weight = 1f
        // Old tab views are removed before new ones are made, so a second setTabs call replaces
        // the row rather than adding to it.
        removeAllViews()
        for (tab in tabs) {
            val view = tab.createView(getContext())
            view.setOnClickListener(this)
            addView(view, params)
        }
        // A view can have only one parent, so this check keeps later calls from adding the row to
        // the container again.
        if (parent == null) container.addView(this)
    }

    fun Render(): LinearLayout {
        return container
    }

    /**
     * Returns the first selected tab's value, or null when tabs are null or empty or no tab is
     * selected.
     */
    val value: String?
        get() {
            val tabs = tabs ?: return null
            if (tabs.isEmpty()) {
                return null
            }
            for (tab in tabs) {
                if (tab.view!!.isSelected()) {
                    return tab.value
                }
            }
            return null
        }

    override fun onClick(v: View) {
        clearSelection()
        // Selection is set for every tab, custom or not, before any dialog opens; dismissing the
        // dialog without a button leaves the tab selected with its old value.
        v.isSelected = true
        if (v.tag is Tab) {
            val tab = v.tag as Tab
            if (tab.isCustom) {
                val editText = EditText(context)
                // The filter caps input at one character, and xor toggles the no-suggestions flag
                // on the EditText's default input type.
                editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1))
                editText.inputType = editText.inputType xor InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                editText.setText(tab.value)
                val builder = AlertDialog.Builder(this.context, R.style.Theme_Spaces_Dialog)
                // OK stores the typed text as the tab's value; the neutral button stores an empty
                // string instead.
                builder.setTitle(mDialogTitle).setView(editText).setPositiveButton(android.R.string.ok) { dialogInterface: DialogInterface?, i: Int -> tab.value = editText.text.toString() }.setNeutralButton(R.string.not_chosen) { dialogInterface: DialogInterface?, i: Int -> tab.value = "" }.show()
            }
        }
    }

    fun setTabs(tabs: Array<Tab>?): TabsField {
        this.tabs = tabs
        invalidateTabs()
        return this
    }

    /**
     * Sets the minimum width of this tab row, not of the container.
     */
    fun setTabsWidth(width: Int): TabsField {
        minimumWidth = width
        return this
    }

    fun setTitle(title: CharSequence): TabsField {
        // Empty text hides the caption; otherwise a colon is appended, so "Size" shows as "Size:".
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE)
        } else {
            titleView.setVisibility(VISIBLE)
            titleView.setText(title.toString() + ":")
        }
        return this
    }
}
