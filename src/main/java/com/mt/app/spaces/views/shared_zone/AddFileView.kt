/*
 * Builds a confirmation row for adding a file. The dir's display view, a link-coloured separator
 * and the file's display view are placed in a wrapping flexbox. When the model has a non-empty
 * sZRulesLink, a warning text is shown in which a placeholder phrase becomes a clickable span.
 * Tapping that span fetches the shared-zone rules and opens RulesFragment. All of this happens
 * once in init; the view has no rebinding method.
 */
package com.mt.app.spaces.views.shared_zone

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.RulesController
import com.mt.app.spaces.controllers.SharedZoneController
import com.mt.app.spaces.fragments.RulesFragment

class AddFileView(context: Context?, model: SharedZoneController.CheckFileForAddModel) :
        LinearLayout(context) {
    init {
        LayoutInflater.from(getContext()).inflate(R.layout.add_file_view, this, true)
        val fileLayout = findViewById<FlexboxLayout>(R.id.file_layout)
        // Both dir and file are unwrapped with !!, so a model missing either one throws when the
        // view is constructed.
        fileLayout.addView(model.dir!!.display(fileLayout.context))
        // Wrapping lets the dir, separator and file move onto a new line when they are together
        // wider than the row.
        fileLayout.flexWrap = FlexWrap.WRAP
        fileLayout.justifyContent = JustifyContent.FLEX_START

        //разделитель
        val delimiter = TextView(getContext())
        delimiter.text = SpacesApp.s(R.string.time_separator)
        delimiter.setTextColor(SpacesApp.c(R.color.link))
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // This gives the separator 4 dp of space on each side, converted to pixels for the current
        // density.
        layoutParams.leftMargin = Toolkit.dpToPx(4)
        layoutParams.rightMargin = Toolkit.dpToPx(4)
        fileLayout.addView(delimiter, layoutParams)

        //файл
        fileLayout.addView(model.file!!.display(getContext()))

        //предупреждалка
        if (!TextUtils.isEmpty(model.sZRulesLink)) {
            val warningText = findViewById<TextView>(R.id.warning_text)
            // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpan.
            warningText.movementMethod = LinkMovementMethod.getInstance()
            val warn = SpacesApp.s(
                    R.string.sz_warn
            )
            val ref = SpacesApp.s(
                    R.string.sz_warn_ref_placeholder
            )
            // The warning string must contain the placeholder text, or indexOf returns -1 and
            // setSpan throws. For example, warn "Read the rules first" with ref "the rules" gives
            // idx 5 and a span over 5..14.
            val idx = warn.indexOf(ref)
            val ss: Spannable = SpannableStringBuilder(warn)
            ss.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The click loads the rules through RulesController and shows them;
                    // sZRulesLink itself only decides whether the warning appears.
                    RulesController.getSZRules { RulesFragment.setupAndShow(null, it) }
                }
            }, idx, idx + ref.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            warningText.text = ss
            // The warning stays in its layout visibility unless a rules link is present.
            warningText.visibility = VISIBLE
        }
    }
}
