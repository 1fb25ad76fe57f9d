/*
 * Shows a dialog for editing mail settings. The companion entry point fetches a MailSettingsModel
 * through ContactsController, stores it in the fragment arguments under "model", and shows the
 * fragment on the current activity. onCreateDialog reads that model back and builds the view,
 * which fills a drop-down and three checkboxes from it and keeps them in fields. The confirm
 * button copies the widget states back into the same model, sends it to
 * ContactsController.updateSettings and dismisses in that call's callback; the cancel button just
 * dismisses.
 */
package com.mt.app.spaces.activities.contacts.fragments

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.ContactsController
import com.mt.app.spaces.models.mail.MailSettingsModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.DropDownView

class MailSettingsFragment : DialogFragment() {
    /**
     * Null until onCreateDialog reads the arguments; createView dereferences it with !!, so it
     * must be set before the view is built.
     */
    private var model: MailSettingsModel? = null
    private var mAccess: DropDownView? = null
    private var mAntispam: AppCompatCheckBox? = null
    private var mEmailShield: AppCompatCheckBox? = null
    private var mSystemMessaging: AppCompatCheckBox? = null
    private var mDatingWarn: TextView? = null

    /**
     * The dialog from the super call is not used; the AlertDialog built below, wrapping
     * createView's view, is returned instead.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        if (arguments != null) {
            // The key must match the one setupAndShow writes.
            model = requireArguments().getParcelable("model")
        }

        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater = LayoutInflater.from(activity)
        return builder.setView(createView(inflater)).create()
    }

    private fun setupCheckBox(checkBox: AppCompatCheckBox) {
        checkBox.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
        checkBox.gravity = Gravity.CENTER_VERTICAL
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
        checkBox.setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))
        checkBox.setButtonDrawable(R.drawable.checkbox_standard)
    }

    // Title on the first line, description on the second line in the given colour
    private fun spannableAntispamCS(@ColorRes descrColor: Int): CharSequence {
        val title = SpacesApp.s(R.string.antispam_on)
        val descr = SpacesApp.s(R.string.antispam_descr)
        val span = SpannableString("$title\n$descr")
        // The span skips the title and the newline. With a 2-character title and a 5-character
        // description, the text is 8 characters, and the span runs from index 3 to 8, covering
        // only the description.
        span.setSpan(ForegroundColorSpan(SpacesApp.c(descrColor)), title.length + 1, title.length + descr.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    fun createView(inflater: LayoutInflater): View {
        val view: View = inflater.inflate(R.layout.mail_settings_fragment, null, false)
        val datingWarn = view.findViewById<TextView>(R.id.dating_warn)
        // The warning is only ever made visible here, so when dating is false the layout's own
        // visibility applies.
        if (model!!.dating) datingWarn.visibility = View.VISIBLE
        mDatingWarn = datingWarn
        val access = view.findViewById<DropDownView>(R.id.access)
        access.fill(
            SpacesApp.s(R.string.receive_mail_from),
            model!!.accessValues!!,
            model!!.accessValues!!.indexOfFirst { it.value == model!!.access }
        )
        access.titleColor(R.color.inactive)
        mAccess = access
        val antispamChk = view.findViewById<AppCompatCheckBox>(R.id.antispam)
        setupCheckBox(antispamChk)
        antispamChk.isChecked = model!!.antispam
        // A checked box greys the description with the inactive colour. An unchecked one uses
        // complain_reason_text. The listener below rebuilds the text on every toggle.
        antispamChk.text = if (antispamChk.isChecked) spannableAntispamCS(R.color.inactive) else spannableAntispamCS(R.color.complain_reason_text)
        antispamChk.setOnCheckedChangeListener { _, isChecked ->
            antispamChk.text = if (isChecked) spannableAntispamCS(R.color.inactive) else spannableAntispamCS(R.color.complain_reason_text)
        }
        mAntispam = antispamChk
        val emailShieldChk = view.findViewById<AppCompatCheckBox>(R.id.email_shield)
        setupCheckBox(emailShieldChk)
        emailShieldChk.isChecked = model!!.emailShield
        mEmailShield = emailShieldChk
        val systemMessagingChk = view.findViewById<AppCompatCheckBox>(R.id.system_messaging)
        setupCheckBox(systemMessagingChk)
        systemMessagingChk.isChecked = model!!.systemEmails
        mSystemMessaging = systemMessagingChk
        val yesBtn = view.findViewById<ButtonView>(R.id.yes_button)
        yesBtn.setTextColor(R.color.button_view)
        yesBtn.setOnClickListener {
            if (model != null) {
                // Writes go into the same model instance that came from the arguments, so it is
                // changed even if the update never completes.
                model!!.antispam = mAntispam!!.isChecked
                model!!.emailShield = mEmailShield!!.isChecked
                model!!.systemEmails = mSystemMessaging!!.isChecked
                model!!.access = mAccess!!.currentValue
                // The dialog stays open until the update's callback runs.
                ContactsController.updateSettings(model!!) {
                    dismiss()
                }
            }
        }
        val noBtn = view.findViewById<ButtonView>(R.id.no_button)
        noBtn.setTextColor(R.color.button_view_gray)
        noBtn.setOnClickListener {
            dismiss()
        }

        return view
    }

    companion object {
        fun setupAndShow(onOpen: (() -> Unit)? = null) {
            val args = Bundle()
            // The fragment is shown only if an activity is current when the settings arrive;
            // otherwise nothing is shown and onOpen is not called.
            ContactsController.getSettings { model ->
                if (SpacesApp.instance.currentActivity != null) {
                    args.putParcelable("model", model)
                    val f = MailSettingsFragment()
                    f.arguments = args
                    f.show(SpacesApp.instance.currentActivity!!.supportFragmentManager, MailSettingsFragment::class.java.name)
                    // Runs right after show is requested, before the dialog is created.
                    onOpen?.invoke()
                }
            }
        }
    }
}
