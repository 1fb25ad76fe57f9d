/*
 * Shows a MessageBoxModel as a coloured box holding one text view inflated from message_box_view,
 * with links in the text made clickable. setModel fills in the text and both colours.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.MessageBoxModel
import com.mt.app.spaces.views.base.UpdateDrawableTextView

class MessageBoxView(context: Context) : LinearLayout(context) {

    private val mText: UpdateDrawableTextView

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.message_box_view, this, true)

        mText = this.findViewById(R.id.text)
        mText.setMovementMethod(LinkMovementMethod.getInstance())
    }

    /**
     * model.text must be non-null, and the colours are resolved through SpacesApp.c, the same call
     * used with R.color ids elsewhere.
     */
    fun setModel(model: MessageBoxModel) {
        val html = Toolkit.prepareTextForView(model.text!!, mText)
        mText.setText(html)
        mText.setTextColor(SpacesApp.c(model.textColor))
        background = ColorDrawable(SpacesApp.c(model.backColor))
    }
}
