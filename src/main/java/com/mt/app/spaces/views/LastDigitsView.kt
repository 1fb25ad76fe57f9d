/*
 * Builds a prompt that shows the given phone number and asks the user to type its last digits. It
 * also shows a support text with a clickable link built from ticketsURL. The caller attaches its
 * own handler to button and reads the typed text through lastDigits, while exitAccount logs out
 * directly.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.utils.SpacTextUtils
import com.mt.app.spaces.views.base.ButtonView

class LastDigitsView : LinearLayout {
    private val phoneView: TextView
    private val enterLastDigits: EditText
    val button: ButtonView
    private val ticketsInfo: TextView
    val exitAccount: ButtonView

    constructor(context: Context, phone: String, ticketsURL: String) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.last_digits_view, this, true)

        phoneView = findViewById(R.id.phone)
        phoneView.text = SpacesApp.s(R.string.last_digits_number, phone)

        enterLastDigits = findViewById(R.id.enter_last_digits)

        button = findViewById(R.id.button)
        button.setTextColor(R.color.button_view)

        ticketsInfo = findViewById(R.id.tickets_info)
        // styledLinks formats the link text, and LinkMovementMethod on the next line is what makes
        // those links respond to taps.
        ticketsInfo.text = SpacTextUtils.styledLinks(SpacesApp.s(R.string.last_digits_support, ticketsURL))
        ticketsInfo.movementMethod = LinkMovementMethod.getInstance()

        exitAccount = findViewById(R.id.account_exit)
        exitAccount.setTextColor(R.color.blue_to_blue)
        exitAccount.setTextSize(R.dimen.subtitle_text_size)
        exitAccount.setOnClickListener {
            // Logout is called with a null argument.
            AppAccountManager.getInstance().logout(null)
        }
    }

    /**
     * Returns the raw typed text with no trimming or digit check, so it can be empty.
     */
    val lastDigits: String
        get() = enterLastDigits.text.toString()

}
