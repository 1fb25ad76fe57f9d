/*
 * Shows a dialog where the user picks which kinds of notices to receive from one subscribed
 * author. setupAndShow asks LentaSubscribesController for the settings form, packs the
 * subscription model, the checkbox models and the delete flag into the fragment arguments, and
 * shows the fragment on the current activity. onCreateDialog copies those arguments into fields
 * before createView builds the checkbox list from them, so that order must hold. The yes button
 * sends the checked choices through saveSettings, and the optional delete button removes the
 * author once the user confirms.
 */
package com.mt.app.spaces.activities.lenta_subscribes.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.LentaSubscribesController
import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.models.lenta.subscription.LentaSubscriptionModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton

class LentaSubscriptionSettingsFragment : DialogFragment() {

    /**
     * Set only in onCreateDialog; createView and saveSettings read it with !!, so they must run
     * after that.
     */
    private var model: LentaSubscriptionModel? = null
    private var checkboxes: ArrayList<CheckBoxModel>? = null
    /**
     * When false, the delete button keeps its layout state and the buttons container loses its
     * padding instead.
     */
    private var needDeleteButton: Boolean = false

    /**
     * Reads back the buttons createView put in the layout. For example, a checked top-level button
     * with checkId 3 and a checked sub-button named "x" give ids {3} and names ["x"]. A parent
     * button also counts as top-level, and duplicate ids collapse in the set.
     */
    private fun saveSettings(layout: LinearLayout, fragment: LentaSubscriptionSettingsFragment, view: View) {
        val ids = mutableSetOf<Int>()
        val names = arrayListOf<String>()

        // Checked sub-buttons are sent by name, top-level buttons by their check id
        for (i in 0..layout.childCount) {
            (layout.getChildAt(i) as? RightRadioButton)?.let {
                if (it.isChecked) {
                    if (it.isSubButton)
                        names.add(it.name)
                    else
                        ids.add(it.checkId)
                }
            }
        }

        // The callback shows the saved toast and closes the dialog; nothing here reacts to a
        // failed update.
        LentaSubscribesController.updateSettings(
                fragment.model!!.authorType,
                fragment.model!!.authorId,
                ids, names
        ) {
            SpacesApp.getInstance().showToast(R.string.notify_settings_saved, 0)
            fragment.dismiss()
        }
    }

    companion object {
        @JvmStatic
        fun setupAndShow(model: LentaSubscriptionModel) {
            // The dialog is built only after the form arrives; if no activity is current by then,
            // nothing is shown.
            LentaSubscribesController.getSettingsForm(model.authorType, model.authorId) { checkboxes, needDeleteButton ->
                SpacesApp.getInstance().currentActivity?.let {
                    val fragment = LentaSubscriptionSettingsFragment()
                    // These keys must match the ones read back in onCreateDialog.
                    val bundle = Bundle().apply {
                        putParcelable("model", model)
                        putParcelableArrayList("checkboxes", checkboxes)
                        putBoolean("need_delete_button", needDeleteButton)
                    }
                    fragment.arguments = bundle
                    fragment.show(it.supportFragmentManager, LentaSubscriptionSettingsFragment::class.java.name)
                }

            }
        }
    }

    /**
     * Every box is built the same way: full width, squared, bold, with true as the last argument.
     * It is set checked only when its model says so.
     */
    private fun getCheckBoxView(context: Context, model: CheckBoxModel) =
            RightRadioButton(context, model.value, model.icon, model.title, true)
                    .apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        if (model.isChecked) this.isChecked = true
                        squaredCheckBox()
                        bold()
                    }

    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.lenta_subscription_settings_fragment, null, false)

        view.findViewById<TextView>(R.id.title).text =
                SpacesApp.s(
                        R.string.NOTIFIES_FROM,
                        this.model!!.name
                )

        val layout = view.findViewById<LinearLayout>(R.id.checkbox_container)

        // A model with sub-inputs becomes a parent button followed directly by its sub-buttons,
        // each linked with addSubButton. subInputs must not be null, and each sub model needs a
        // name because saveSettings sends sub-buttons by name.
        for (model in checkboxes!!) {

            if (model.subInputs!!.isNotEmpty()) {
                val button = getCheckBoxView(layout.context, model)

                layout.addView(button)

                for (subModel in model.subInputs!!) {
                    val subButton = getCheckBoxView(layout.context, subModel)
                            .apply { this.name = subModel.name!! }

                    layout.addView(subButton)

                    button.addSubButton(subButton)
                }
            } else {
                layout.addView(getCheckBoxView(layout.context, model))
            }
        }

        view.findViewById<ButtonView>(R.id.yes_button).apply {
            this.setTextColor(R.color.button_view)
            this.setOnClickListener { saveSettings(layout, this@LentaSubscriptionSettingsFragment, it) }
        }

        view.findViewById<ButtonView>(R.id.no_button).apply {
            this.setTextColor(R.color.button_view_gray)
            this.setOnClickListener { this@LentaSubscriptionSettingsFragment.dismiss() }
        }

        if (this.needDeleteButton) {
            view.findViewById<ButtonView>(R.id.delete_author).apply {
                this.setTextColor(R.color.red_to_black)
                // The controller delete runs only after the user accepts the confirmation, and the
                // dialog closes when that call calls back.
                this.setOnClickListenerWithChoice(SpacesApp.s(R.string.lenta_delete_author_sure)) { _ ->
                    LentaSubscribesController.delete(this@LentaSubscriptionSettingsFragment.model!!) {
                        this@LentaSubscriptionSettingsFragment.dismiss()
                    }
                }
                visibility = View.VISIBLE
            }
        } else
            view.findViewById<LinearLayout>(R.id.buttons_container).setPadding(0,0,0,0)

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        // The default dialog is discarded; the AlertDialog built below is returned instead.
        super.onCreateDialog(savedInstanceState)

        // Read here, before createView, because every later step depends on these fields.
        this@LentaSubscriptionSettingsFragment.model = requireArguments().getParcelable("model")
        this@LentaSubscriptionSettingsFragment.checkboxes = requireArguments().getParcelableArrayList("checkboxes")
        this@LentaSubscriptionSettingsFragment.needDeleteButton = requireArguments().getBoolean("need_delete_button")

        val builder = AlertDialog.Builder(this.requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater = LayoutInflater.from(activity)

        return builder.setView(createView(inflater, savedInstanceState)).create()
    }
}
