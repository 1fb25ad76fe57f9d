/*
 * Shows a yes/no confirmation dialog built from a fixed layout. Both buttons go to onClick: yes
 * calls ServicesController.adultConfirm, whose callback runs the stored onSuccess and then
 * dismisses, while no only dismisses. setupAndShow sets the Runnable on the new instance before
 * showing it on the current activity.
 */
package com.mt.app.spaces.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.controllers.ServicesController
import kotlin.jvm.JvmStatic

class AdultFragment : DialogFragment(), DialogInterface.OnClickListener {
    /**
     * Set only by setupAndShow; when null, a confirmed request just dismisses the dialog.
     */
    private var onSuccess: Runnable? = null

    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
        val alertView: View = inflater.inflate(R.layout.adult_view, null, false)

        return alertView
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            // onSuccess runs inside the adultConfirm callback, before dismiss, and not at the
            // moment of the click.
            DialogInterface.BUTTON_POSITIVE -> ServicesController.adultConfirm {
                if (onSuccess != null) {
                    onSuccess!!.run()
                }

                dialog.dismiss()
            }

            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(
            requireActivity(), R.style.Theme_Spaces_Dialog
        )
        val inflater = LayoutInflater.from(activity)
        val customView: View = createView(inflater, savedInstanceState)

        // This fragment is the listener for both buttons, and onClick tells them apart by which.
        return builder.setView(customView)
            .setPositiveButton(R.string.yes, this)
            .setNegativeButton(R.string.no, this)
            .create()
    }

    companion object {
        @JvmStatic
        fun setupAndShow(onSuccess: Runnable?) {
            val adultFragment = AdultFragment()
            adultFragment.onSuccess = onSuccess
            // With no current activity nothing is shown and onSuccess never runs.
            if (SpacesApp.getInstance().getCurrentActivity() != null) {
                adultFragment.show(
                    SpacesApp.getInstance().getCurrentActivity()!!.supportFragmentManager,
                    AdultFragment::class.java.name
                )
            }
        }
    }
}
