/*
 * Shows a dialog for filing a complaint against an object, with one radio button for each reason
 * passed in. setupAndShow packs the object id, the object type, the reasons and optional list
 * parameters into the arguments. It stores the success callback directly on the instance rather
 * than in the bundle. onCreateDialog unpacks these values before createView builds the radio
 * group. The yes button sends the checked reason and the description text to
 * ComplainController.fileComplain. On success, the dialog shows a toast, runs the callback, hides
 * the keyboard and dismisses itself.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.core.widget.CompoundButtonCompat
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.views.base.ButtonView

class ComplainFragment: DialogFragment() {

    /**
     * Held only in memory, not in the arguments, so it is not restored if the fragment is
     * recreated.
     */
    internal var onSuccess: (() -> Unit)? = null

    private var mObjectId: Int = 0
    private var mObjectType: Int = 0
    private var reasons: List<ComplainController.Reason>? = null
    private var listParams: ApiParams? = null
    private var mReasonsView: RadioGroup? = null
    internal var mDescrView: EditText? = null

    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.complain_view, null, false)
        mReasonsView = v.findViewById(R.id.reasons)

        reasons!!.forEach {
            val view = AppCompatRadioButton(inflater.context).apply {
                text = it.label
                // Uses the reason id as the view id, so checkedRadioButtonId yields the chosen
                // reason's id directly, or -1 when nothing is checked.
                id = it.id
                setPadding(0, Toolkit.dpToPx(3), 0, Toolkit.dpToPx(3))
                gravity = Gravity.CENTER_VERTICAL
                setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
                setTextColor(ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))
                CompoundButtonCompat.setButtonTintList(this, ContextCompat.getColorStateList(SpacesApp.instance, R.color.reason_radio))
            }
            mReasonsView!!.addView(view)
        }

        mDescrView = v.findViewById(R.id.descr)

        v.findViewById<ButtonView>(R.id.yes_button).also {
            it.setTextColor(R.color.button_view)
            it.setOnClickListener {
                // Only object types 5, 6, 7 and 25 are submitted; for any other type the button
                // does nothing.
                if (listOf(5, 7, 6, 25).contains(mObjectType) && mReasonsView != null && mDescrView != null) {
                    ComplainController.fileComplain(mObjectType, mObjectId, mReasonsView!!.checkedRadioButtonId, mDescrView!!.text.toString(), this.listParams, {
                        SpacesApp.instance.showToast(SpacesApp.s(R.string.complaint_accepted), 0)
                        mDescrView?.isCursorVisible = false
                        onSuccess?.invoke()
                        if (mDescrView != null) {
                            Toolkit.hideKeyboard(mDescrView)
                        }
                        // The success callback may arrive after the activity has saved its state,
                        // where a plain dismiss would throw.
                        dismissAllowingStateLoss()
                    })
                }
            }
        }

        v.findViewById<ButtonView>(R.id.no_button).also {
            it.setTextColor(R.color.button_view_gray)
            it.setOnClickListener {
                dismiss()
            }
        }

        return v
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        // The dialog from super is discarded; only the AlertDialog built below is returned.
        super.onCreateDialog(savedInstanceState)

        if (arguments == null) {
            dismiss()
        }

        reasons = requireArguments().getParcelableArrayList("reasons")
        // Missing type or id default to -1 and are passed through unchanged.
        mObjectType = requireArguments().getInt("type", -1)
        mObjectId = requireArguments().getInt("id", -1)

        if (requireArguments().containsKey("list_params")) {
            listParams = requireArguments().getParcelable("list_params")
        }

        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater = LayoutInflater.from(activity)
        return builder.setView(createView(inflater, savedInstanceState))
            .setTitle(R.string.complaint)
            .create()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops view references so a late fileComplain callback finds null and skips the view work
        // guarded by null checks.
        mDescrView = null
        mReasonsView = null
    }

    companion object {
        @JvmStatic
        fun setupAndShow(type: Int, id: Int, reasons: ArrayList<ComplainController.Reason>, listParams: ApiParams?, onSuccess: (() -> Unit)? = null) {

            ComplainFragment().also {
                it.arguments = Bundle().also { b ->
                    b.putInt("id", id)
                    b.putInt("type", type)
                    b.putParcelableArrayList("reasons", reasons)
                    if (listParams != null) {
                        b.putParcelable("list_params", listParams)
                    }
                }
                it.onSuccess = onSuccess
                // With no current activity, the fragment is built but never shown.
                if (SpacesApp.instance.currentActivity != null) {
                    it.show(SpacesApp.instance.currentActivity!!.supportFragmentManager, ComplainFragment::class.java.name)
                }
            }
        }
    }
}
