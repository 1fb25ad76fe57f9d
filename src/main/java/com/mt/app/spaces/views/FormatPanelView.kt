package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.fragments.ColorPickerFragment

/**
 * Text format panel of the composer: bold, italic, underline, strike-through, text colour and
 * background colour. Each button wraps the selected text of the attached EditText in the matching
 * tag, or puts an empty tag pair at the cursor. The colour buttons open ColorPickerFragment, whose
 * result comes back through setColor.
 */
class FormatPanelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    private lateinit var mEditText: EditText

    init {
        orientation = HORIZONTAL
        addButton("B", StyleSpan(Typeface.BOLD)) { wrap("b") }
        addButton("I", StyleSpan(Typeface.ITALIC)) { wrap("i") }
        addButton("U", UnderlineSpan()) { wrap("u") }
        addButton("S", StrikethroughSpan()) { wrap("s") }
        addButton("A", ForegroundColorSpan(SpacesApp.c(R.color.format_panel_default_color))) { ColorPickerFragment.setupAndShow(TYPE_COLOR) }
        addButton("A", BackgroundColorSpan(SpacesApp.c(R.color.format_panel_default_color))) { ColorPickerFragment.setupAndShow(TYPE_BACKGROUND) }
    }

    private fun addButton(label: String, style: CharacterStyle, action: () -> Unit) {
        val text = SpannableString(label)
        text.setSpan(style, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val button = TextView(context)
        button.text = text
        button.gravity = Gravity.CENTER
        button.setTypeface(Typeface.SERIF, Typeface.NORMAL)
        button.textSize = 18f
        button.setBackgroundResource(R.drawable.button_view_state)
        button.setOnClickListener { action() }
        addView(button, LayoutParams(BUTTON_SIZE, BUTTON_SIZE))
    }

    fun setEditText(editText: EditText) {
        mEditText = editText
    }

    /**
     * Applies a colour chosen in ColorPickerFragment: color is "#RRGGBB", type is TYPE_COLOR or
     * TYPE_BACKGROUND.
     */
    fun setColor(color: String, type: Int) {
        wrap(COLOR_TAG[type]!!, color)
    }

    /**
     * A selection stays selected inside the tags; with no selection the cursor goes between them.
     */
    private fun wrap(tag: String, value: String? = null) {
        val text = mEditText.text
        val start = minOf(mEditText.selectionStart, mEditText.selectionEnd).coerceAtLeast(0)
        val end = maxOf(mEditText.selectionStart, mEditText.selectionEnd).coerceAtLeast(0)
        val open = if (value == null) "[$tag]" else "[$tag=$value]"

        text.insert(end, "[/$tag]")
        text.insert(start, open)
        mEditText.setSelection(start + open.length, end + open.length)
        mEditText.requestFocus()
    }

    companion object {
        const val TYPE_COLOR = 1
        const val TYPE_BACKGROUND = 2

        private val COLOR_TAG = mapOf(TYPE_COLOR to "color", TYPE_BACKGROUND to "bg")

        @JvmField
        val COLOR_TAG_TO_TITLE = mapOf(TYPE_COLOR to "Цвет текста", TYPE_BACKGROUND to "Цвет фона")

        private val BUTTON_SIZE = Toolkit.dpToPx(40)
    }
}
