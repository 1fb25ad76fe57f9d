/*
 * Shows a dialog where the user picks an ad-free period and pays for it. The companion's
 * setupAndShow gets the options and cash info from the "getAdsOffInfo" call and turns each offtime
 * entry into a CheckBoxModel whose cost part is tinted. It passes both through the fragment
 * arguments. onCreateDialog reads them back before building the view, so the fragment must be
 * created with those arguments. createView makes one radio button per option, keyed by its value,
 * and the button sends the checked id to ServicesController.adsOff.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.controllers.ServicesController
import com.mt.app.spaces.models.CheckBoxModel
import com.mt.app.spaces.models.services.CashInfoModel
import com.mt.app.spaces.views.base.ButtonView
import kotlin.jvm.JvmStatic
import org.json.JSONObject

class AdsOffFragment : DialogFragment() {
    /**
     * Built once in onCreateDialog, then given to the dialog and also returned from onCreateView.
     */
    private var customView: View? = null
    private var mCashContainer: LinearLayout? = null
    private var mOfftimeContainer: RadioGroup? = null
    private var mCashInfoModel: CashInfoModel? = null
    /**
     * Filled from the arguments in onCreateDialog; createView dereferences it with !!, so it must
     * be set before createView runs.
     */
    private var mOfftimes: ArrayList<CheckBoxModel>? = null

    fun createView(inflater: LayoutInflater): View {
        val alertView = inflater.inflate(R.layout.ads_off_fragment, null, false)

        mOfftimeContainer = alertView.findViewById(R.id.offtime_container)

        var first = true
        // Only the first option is checked, so with at least one option the group's checked id is
        // always a real value. With an empty list nothing is checked and RadioGroup reports -1.
        for (checkBoxModel in mOfftimes!!) {
            val radioButton = AppCompatRadioButton(inflater.context)
            radioButton.text = checkBoxModel.title
            // The option value doubles as the view id, so the group's checkedRadioButtonId is the
            // value sent to adsOff; an option with value 7 gives button id 7 and adsOff(7).
            radioButton.id = checkBoxModel.value
            radioButton.setPadding(Toolkit.dpToPx(6), Toolkit.dpToPx(8), 0, Toolkit.dpToPx(8))
            radioButton.gravity = Gravity.CENTER_VERTICAL
            // COMPLEX_UNIT_PX makes setTextSize treat the dimension value as raw pixels.
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(R.dimen.main_text_size))
            radioButton.setTextColor(ContextCompat.getColorStateList(SpacesApp.getInstance(), R.color.reason_radio))
            radioButton.setButtonDrawable(R.drawable.checkbox_standard)
            if (first) {
                radioButton.isChecked = true
                first = false
            }

            mOfftimeContainer?.addView(radioButton)
        }

        mCashContainer = alertView.findViewById(R.id.cash_container)
        // The layout may lack a cash container; when it has one, the cash info view is added at
        // full width.
        if (mCashContainer != null) {
            mCashContainer!!.addView(mCashInfoModel!!.display(requireContext()),
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        val adsOffButton = alertView.findViewById<ButtonView>(R.id.off_button)
        adsOffButton.setTextColor(R.color.red_to_black)
        adsOffButton.setOnClickListener {
            // The toast and dismiss run only inside the callback given to adsOff, not right after
            // the click.
            ServicesController.adsOff(mOfftimeContainer!!.checkedRadioButtonId) {
                SpacesApp.getInstance().showToast(R.string.ads_is_off, Toast.LENGTH_SHORT)
                dismiss()
            }
        }

        return alertView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        if (arguments == null) {
            dismiss()
        }

        // These keys must match the ones setupAndShow puts into the Bundle.
        mCashInfoModel = requireArguments().getParcelable("cash_info")
        mOfftimes = requireArguments().getParcelableArrayList("checkboxes")

        if (mCashInfoModel == null || mOfftimes == null) {
            dismiss()
        }

        val inflater = LayoutInflater.from(activity)
        customView = createView(inflater)
        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
        return builder.setTitle(R.string.ads_off)
            .setView(customView)
            .create()
    }

    /**
     * Returns the view already built for the dialog instead of inflating another.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return customView
    }

    companion object {
        @JvmStatic
        fun setupAndShow() {
            // The progress dialog is hidden on the current activity on success and on the last
            // activity on failure.
            if (SpacesApp.getInstance().getCurrentActivity() != null) {
                SpacesApp.getInstance().getCurrentActivity()!!.showProgressDialog()
            }

            ApiQuery.post(ApiQuery.getAction("api/services"), "getAdsOffInfo", ApiParams())
                .onSuccess { _: Int, response: JSONObject ->
                    if (SpacesApp.getInstance().getCurrentActivity() != null) {
                        SpacesApp.getInstance().getCurrentActivity()!!.hideProgressDialog()
                    }

                    // The response must hold a "cash" object and an "offtime" array of objects
                    // with "label", "cost_label" and "value"; org.json getters throw when a key is
                    // missing.
                    val cashInfo = CashInfoModel().setAttributes(response.getJSONObject("cash"))
                    val checkboxes = ArrayList<CheckBoxModel>()
                    val offtimeArray = response.getJSONArray("offtime")
                    for (i in 0 until offtimeArray.length()) {
                        val offtimeObject = offtimeArray.getJSONObject(i)
                        val title = offtimeObject.getString("label")

                        // With label "1 day" and cost_label "10" the text is "1 day (10)"; the
                        // span runs from index 5 to 10 and tints " (10)", including the space and
                        // brackets.
                        var styledTitle = "$title ("
                        styledTitle += offtimeObject.getString("cost_label") + ")"

                        val spannableText = SpannableString(styledTitle)
                        spannableText.setSpan(
                            ForegroundColorSpan(SpacesApp.c(R.color.ads_off_cost)),
                            title.length,
                            styledTitle.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        checkboxes.add(CheckBoxModel.newCheckBox(spannableText, offtimeObject.getInt("value")))
                    }

                    val args = Bundle()
                    args.putParcelable("cash_info", cashInfo)
                    args.putParcelableArrayList("checkboxes", checkboxes)

                    val currentActivity = SpacesApp.getInstance().getCurrentActivity()
                    // Showing a fragment after the state has been saved makes the commit throw
                    // IllegalStateException, so the dialog is dropped in that case, as it is when
                    // no activity is current.
                    if (currentActivity == null || currentActivity.supportFragmentManager.isStateSaved) {
                        return@onSuccess
                    }

                    val adsOffFragment = AdsOffFragment()
                    adsOffFragment.arguments = args
                    // The class name is the tag, so a later lookup can find the dialog by it.
                    adsOffFragment.show(
                        currentActivity.supportFragmentManager,
                        AdsOffFragment::class.java.name
                    )
                }
                .onFailure { _: Int, response: JSONObject? ->
                    if (SpacesApp.getInstance().getLastActivity() != null) {
                        SpacesApp.getInstance().getLastActivity()!!.hideProgressDialog()
                    }

                    // A toast appears only when the failure carries a response body; otherwise the
                    // progress dialog is just hidden.
                    if (response != null) {
                        SpacesApp.getInstance().showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
                    }
                }
                .execute()
        }
    }
}
