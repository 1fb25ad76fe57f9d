/*
 * Shows a dialog for the journal settings: a pro-mode toggle and a set of notification checkboxes
 * for the top panel. setupAndShow fetches the current settings through JournalController, puts
 * them into the fragment arguments and shows the fragment on the current activity. onCreateDialog
 * reads those arguments into mTopPanelNotifies and proMode before it calls createView, which
 * builds the views from them. The pro-mode button saves its choice at once through
 * SettingsController. The checkbox choices are only sent when the change button posts them to the
 * api/journal changeSettings action.
 */
package com.mt.app.spaces.activities.journal.fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.JournalController
import com.mt.app.spaces.controllers.SettingsController
import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.views.base.ButtonView

class JournalSettingsFragment : DialogFragment() {
    private var mTopPanelNotifyView: LinearLayout? = null
    private var mTopPanelNotifies: ArrayList<CheckBoxModel>? = null
    var mProModeView: ButtonView? = null
    private var proMode: Boolean = false

    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.journal_settings_fragment, null, false)

        mProModeView = view.findViewById(R.id.pro_mode)
        mProModeView?.setTextColorUno(R.color.link)
        _updateProModeButton()
        mProModeView?.setOnClickListener {
            // The request asks for the opposite of the current mode. A reply of "pro" or "lite"
            // sets proMode, and any other reply leaves it unchanged. The label is refreshed
            // through SpacesApp.runUI in every case.
            SettingsController.journalProMode(!proMode) {
                if ("pro" == it) {
                    proMode = true
                } else if ("lite" == it) {
                    proMode = false
                }
                SpacesApp.runUI { _updateProModeButton() }
            }
        }

        mTopPanelNotifyView = view.findViewById(R.id.top_panel_notify)
        // The list is never null at this point because onCreateDialog replaces a missing list with
        // an empty one before calling createView. An empty list adds no checkboxes.
        for (cbModel in mTopPanelNotifies!!) {
            val checkBox = AppCompatCheckBox(inflater.context)

            checkBox.text = cbModel.title
            // The model's value becomes the view id so the change handler can read it back as the
            // TnP parameter. Two models with the same value would produce two views with the same
            // id.
            checkBox.id = cbModel.value
            checkBox.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
            checkBox.gravity = Gravity.CENTER_VERTICAL
            checkBox.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                SpacesApp.dim(R.dimen.main_text_size)
            )
            checkBox.setTextColor(
                ContextCompat.getColorStateList(
                    SpacesApp.instance,
                    R.color.reason_radio
                )
            )
            checkBox.setButtonDrawable(R.drawable.checkbox_standard)
            if (cbModel.isChecked) {
                checkBox.isChecked = true
            }
            mTopPanelNotifyView?.addView(checkBox)
        }


        mChangeView = view.findViewById(R.id.change)
        mChangeView?.setTextColor(R.color.button_view)
        mChangeView?.setOnClickListener {
            val params = ApiParams()
            // The safe cast skips any child of the layout that is not a checkbox. For example,
            // with three checkboxes where the first and third are checked, put is called twice
            // with the key TnP, once with each of those two ids.
            var chbxCount = mTopPanelNotifyView?.childCount ?: 0
            for (i in 0 until chbxCount) {
                val chekb = mTopPanelNotifyView?.getChildAt(i) as? AppCompatCheckBox
                if (chekb != null) {
                    if (chekb.isChecked) {
                        params.put("TnP", chekb.id)
                    }
                }
            }
            params.put("Ck", SpacesApp.instance.ck)
            ApiQuery.post(ApiQuery.getAction("api/journal"), "changeSettings", params)
                .onSuccess { data, info ->
                    SpacesApp.instance.showToast(SpacesApp.s(R.string.journal_settings_saved), 0)
                    // The dialog is dismissed only in the success handler. Without a successful
                    // reply it stays open.
                    dismiss()
                }
                .execute()
        }
        mCancelView = view.findViewById(R.id.cancel)
        mCancelView?.setTextColor(R.color.button_view_gray)
        mCancelView?.setOnClickListener { dismiss() }

        return view
    }

    /**
     * This uses mProModeView with !!, so it may only run after createView has assigned the view.
     * It fills journal_filters_in with the yes or no string for the current proMode.
     */
    private fun _updateProModeButton() {
        mProModeView!!.text = SpacesApp.s(
            R.string.journal_filters_in,
            SpacesApp.s(if (proMode) R.string.yes else R.string.no)
        )
    }

    var mCancelView: ButtonView? = null
    var mChangeView: ButtonView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        if (arguments != null) {
            // If the key is absent, the result is null, and the check below turns it into an empty
            // list.
            mTopPanelNotifies = requireArguments().getParcelableArrayList("checkboxes")
            proMode = requireArguments().getBoolean("pro_mode", false)
        }
        if (mTopPanelNotifies == null) {
            mTopPanelNotifies = ArrayList()
        }
        val builder = AlertDialog.Builder(
            requireActivity(),
            R.style.Theme_Spaces_Dialog
        )
        val inflater = LayoutInflater.from(activity)
        return builder.setView(createView(inflater, savedInstanceState)).create()
    }

    companion object {
        fun setupAndShow() {
            val args = Bundle()
            // The arguments are filled and the dialog is shown only inside the callback. If no
            // activity is current when the settings arrive, nothing is shown.
            JournalController.getSettings { pro, topPanelNotify ->
                if (SpacesApp.instance.currentActivity != null) {
                    args.putParcelableArrayList("checkboxes", topPanelNotify)
                    args.putBoolean("pro_mode", pro)

                    val frag = JournalSettingsFragment()
                    frag.arguments = args
                    frag.show(
                        SpacesApp.instance.currentActivity!!.supportFragmentManager,
                        JournalSettingsFragment::class.java.name
                    )
                }
            }
        }
    }


}
