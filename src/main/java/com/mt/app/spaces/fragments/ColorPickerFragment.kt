/*
 * Shows a color picker dialog whose palette swatches, spectrum view and hex text field stay in
 * step, and reports the chosen color to the caller. setupAndShow puts a color type into the
 * arguments. onCreateDialog reads that type and builds the view through createView. Every input
 * source routes through updateColor, which updates the other sources and the preview swatch. The
 * paste button publishes the type and the "#RRGGBB" string as the "chooseColor" fragment result,
 * then closes the dialog.
 */
package com.mt.app.spaces.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.palette.SpectrumPalette
import com.mt.app.spaces.views.FormatPanelView
import com.mt.app.spaces.views.base.ButtonView
import net.margaritov.preference.colorpicker.ColorPickerView

class ColorPickerFragment : DialogFragment(), TextWatcher {

    private var pasteButton: ButtonView? = null

    /**
     * Read from the "type" argument. It selects the dialog title and is echoed back in the result
     * so the receiver knows which color was picked.
     */
    private var colorType: Int = 0
    private var editColor: EditText? = null
    private var colorField: TextView? = null
    private var colorPickerPalette: SpectrumPalette? = null
    private var colorPickerSpectrum: ColorPickerView? = null

    // Formats a color as "#RRGGBB", dropping the alpha component
    private fun colorIntToStr(color: Int): String {
        // Forcing alpha to FF guarantees eight hex digits, so substring(2) removes exactly the
        // alpha pair; e.g. 0x80123456 becomes "FF123456", then "#123456".
        return "#" + Integer.toHexString(color or 0xFF000000.toInt()).uppercase().substring(2)
    }

    /**
     * The from* flags skip writing back to the source of the change. For example, editing the text
     * must not call setText on the same field, because that would fire afterTextChanged again and
     * overwrite what the user is typing.
     */
    private fun updateColor(color: Int, fromSpectrum: Boolean = false, fromPalette: Boolean = false, fromEdit: Boolean = false) {

        val colorStr = this.colorIntToStr(color)

        colorField?.background = ColorDrawable(Color.parseColor(colorStr))

        if (!fromSpectrum) colorPickerSpectrum?.setColor(Color.parseColor(colorStr), false)
        // Any color that did not come from a palette tap clears the palette's checked swatch,
        // since it may not match a swatch.
        if (!fromPalette) colorPickerPalette?.resetChecked()
        if (!fromEdit) editColor?.setText(colorStr)
    }

    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.color_picker_fragment, null, false)

        v.findViewById<SpectrumPalette>(R.id.color_picker_palette).also {
            it.setColors("#FF90CAF9 #FF80DEEA #FFA5D6A7 #FFFFF59D #FFFFCC80 #FFFFAB91 #FFCE93D8 #FF2196F3 #FF00BCD4 #FF4CAF50 #FFFFEB3B #FFFF9800 #FFF44336 #FF9C27B0 #FF1565C0 #FF00838F #FF2E7D32 #FFF9A825 #FFEF6C00 #FFC62828 #FF6A1B9A #FFECF0F1 #FFCFD8DC #FFB0BEC5 #FF97A6B0 #FF546E7A #FF44565E #FF3A474C"
                .split(" ").map { c -> Color.parseColor(c) }.toIntArray())
            it.setOutlineWidth(Toolkit.dpToPx(1))
            it.setOnColorSelectedListener { color -> this@ColorPickerFragment.updateColor(color, fromPalette = true) }
            colorPickerPalette = it
        }

        colorField = v.findViewById(R.id.color_field)

        v.findViewById<EditText>(R.id.color_edit).also {
            it.addTextChangedListener(this)
            editColor = it
        }

        // Runs before colorPickerSpectrum is assigned, so only the swatch and the text field are
        // set here; the spectrum gets the same default on the next lines.
        updateColor(SpacesApp.c(R.color.format_panel_default_color))

        v.findViewById<ColorPickerView>(R.id.color_picker_spectrum).also {
            it.setColor(SpacesApp.c(R.color.format_panel_default_color), false)
            it.setOnColorChangedListener { color ->
                this@ColorPickerFragment.updateColor(color, fromSpectrum = true)
            }
            colorPickerSpectrum = it
        }

        pasteButton = v.findViewById<ButtonView>(R.id.paste).also {
            it.setTextColor(R.color.grey_to_black)
            it.setOnClickListener {
                // Reads the color from the spectrum view, because every non-spectrum update also
                // pushes the color into it, so it holds the current color.
                parentFragmentManager.setFragmentResult("chooseColor", Bundle().apply {
                    putInt("type", this@ColorPickerFragment.colorType)
                    putString("color", this@ColorPickerFragment.colorIntToStr(this@ColorPickerFragment.colorPickerSpectrum!!.color))
                    }
                )
                dismiss()
            }
        }

        return v
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        // Partial input such as "#12" makes parseColor throw; the exception is swallowed so the
        // other views keep the last valid color while the user is still typing.
        if (s.isNotEmpty()) {
            try {
                updateColor(Color.parseColor(s.toString()), fromEdit = true)
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {

        if (arguments == null) {
            dismiss()
        }

        // Falls back to type 1 when the argument is absent; the title lookup below requires an
        // entry for this type.
        colorType = requireArguments().getInt("type", 1)

        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater = LayoutInflater.from(activity)
        return builder.setView(createView(inflater, savedInstanceState))
            .setTitle(FormatPanelView.COLOR_TAG_TO_TITLE[colorType]!!)
            .create()
    }

    companion object {
        @JvmStatic
        fun setupAndShow(type: Int) {
            ColorPickerFragment().also {
                it.arguments = Bundle().apply { putInt("type", type) }
                // Needs a current activity and uses its support fragment manager, with the class
                // name as the tag.
                it.show(SpacesApp.instance.currentActivity!!.supportFragmentManager, ColorPickerFragment::class.java.name)
            }
        }
    }
}
