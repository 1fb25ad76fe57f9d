/*
 * Shows the rules as processed text with clickable links in a dialog, and lets the user accept
 * them. setupAndShow creates the fragment, may put replacement text in the "text" argument, stores
 * the accept callback and shows the dialog on the current activity. onCreateDialog wraps
 * createView in an AlertDialog and offers Accept only while the rules are not yet accepted.
 * onClick records acceptance, runs the callback and dismisses the dialog.
 */
package com.mt.app.spaces.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import java.io.IOException

class RulesFragment : DialogFragment(), DialogInterface.OnClickListener {
    /**
     * Set only by setupAndShow and kept outside the arguments bundle, so it is not restored along
     * with the arguments.
     */
    private var onAccept: Command? = null


    fun createView(inflater: LayoutInflater, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.rules_view, null, false)
        val rules: TextView = view.findViewById(R.id.rules)
        rules.movementMethod = LinkMovementMethod.getInstance()
        // The "text" argument takes priority; without it the text comes from the rules.txt asset,
        // and an IOException leaves an empty string.
        val rulesText: String? = if (arguments != null && requireArguments().containsKey("text")) {
            requireArguments().getString("text")
        } else {
            try {
                val inputStream = SpacesApp.instance.assets.open("rules.txt")
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                // Decoded with the platform default charset.
                String(buffer)
            } catch (e: IOException) {
                e.printStackTrace()
                ""
            }
        }
        rules.text = Toolkit.processText(rulesText)
        return view
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Negative only dismisses; positive records acceptance through SpacesApp, runs onAccept if
        // one is set, then dismisses.
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            DialogInterface.BUTTON_POSITIVE -> {
                SpacesApp.instance.acceptRules()
                onAccept?.execute()
                dialog.dismiss()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)
        val builder =
            AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        val inflater = LayoutInflater.from(activity)

        val dlgBuilder = builder.setView(createView(inflater, savedInstanceState)).setTitle(R.string.rules)
        // Once the rules are accepted, Close is the only button.
        if (!SpacesApp.instance.isRulesAccepted) {
            dlgBuilder.setPositiveButton(R.string.accept, this).setNegativeButton(R.string.close, this)
        } else {
            dlgBuilder.setNegativeButton(R.string.close, this)
        }
        return dlgBuilder.create()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun setupAndShow(onAccept: Command?, text:String? = null) {
            val rulesFragment = RulesFragment()
            if (text != null) {
                val bundle = Bundle()
                bundle.putString("text", text)
                rulesFragment.arguments = bundle
            }
            rulesFragment.onAccept = onAccept
            // With no current activity nothing is shown; the fragment is tagged with its class
            // name.
            SpacesApp.instance.currentActivity?.run {
                rulesFragment.show(supportFragmentManager, RulesFragment::class.java.name)
            }
        }
    }
}
