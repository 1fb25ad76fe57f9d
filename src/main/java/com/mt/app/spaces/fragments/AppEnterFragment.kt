/*
 * Shows a dialog for one app page with its logo, name, user count, optional friends block,
 * description, an enter button and a delete button that needs confirming. The companion's
 * setupAndShow loads an AppPageModel through AppController.getPage, stores it in the arguments
 * under "model" and shows the fragment on the current activity. onCreateDialog reads that argument
 * back before createView builds the layout. createView asserts model is non-null throughout, so
 * the dialog is meant to be opened only through setupAndShow. The delete button and the choice
 * view's "no" action share questionShowed to show and hide the confirmation.
 */
package com.mt.app.spaces.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.AppActivity
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.controllers.AppController
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.app.AppPageModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.ChoiceView

class AppEnterFragment : DialogFragment() {

    private var model: AppPageModel? = null
    /**
     * True while the delete confirmation is visible. Further delete taps are ignored until the
     * "no" action clears it.
     */
    private var questionShowed = false
    private var mLogoView: CorneredImageView? = null
    private var mTitleView: TextView? = null
    private var mAllCntView: TextView? = null
    private var mDescrView: TextView? = null
    private var mDeleteChoiceView: ChoiceView? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        // Only setupAndShow fills the arguments. Without them model stays null, and createView
        // needs it.
        if (arguments != null) {
            model = requireArguments().getParcelable("model")
        }

        val builder = AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)

        val layoutInflater = LayoutInflater.from(activity)

        val view = createView(layoutInflater)

        return builder.setView(view).create()
    }

    fun createView(inflater: LayoutInflater): View {

        // The parent is null because AlertDialog.Builder.setView attaches the view later.
        val view = inflater.inflate(R.layout.app_enter_fragment, null, false)

        val logoView = view.findViewById<CorneredImageView>(R.id.logo)
        // The model's logo path is appended to the icon base URL held by InfoModel.
        SpacesApp.loadPictureInView(
            InfoModel.getInstance().mIconUrl + model!!.logo!!,
            logoView
        )
        mLogoView = logoView

        mTitleView = view.findViewById(R.id.title)
        mTitleView!!.text = model!!.name

        mAllCntView = view.findViewById(R.id.allCnt)
        val drawable = SpacesApp.d(R.drawable.ic_user)
        // mutate keeps the bounds change off other users of the shared drawable.
        // setCompoundDrawables draws nothing without explicit bounds, so it is given a 16dp
        // square.
        drawable.mutate()
            .setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
        mAllCntView!!.setCompoundDrawables(drawable, null, null, null)
        mAllCntView!!.text = model!!.allCnt

        val mFriendsView = view.findViewById<LinearLayout>(R.id.friends)
        // The friends block is added and shown only when friendsInfo exists. Otherwise the row is
        // collapsed with GONE.
        if (model!!.friendsInfo != null) {
            mFriendsView.addView(
                model!!.friendsInfo!!.display(
                    mFriendsView.context
                )
            )
            mFriendsView.visibility = View.VISIBLE
        } else {
            mFriendsView.visibility = View.GONE
        }

        mDescrView = view.findViewById(R.id.descr)
        mDescrView!!.text = model!!.descr

        val enterButton: ButtonView = view.findViewById(R.id.enter_button)
        enterButton.setTextColor(R.color.button_view)
        enterButton.setOnClickListener {
            if (model != null) {
                MainActivity.redirectOnClick(it, model!!.enterUrl!!)
                dismiss()
            }
        }

        mDeleteChoiceView = view.findViewById(R.id.delete_choice)
        mDeleteChoiceView!!.setTextColor(SpacesApp.c(R.color.warn_text))
        // The confirmation text is a formatted string resource with the app name inserted, parsed
        // as HTML in legacy mode.
        mDeleteChoiceView!!.setQuestion(HtmlCompat.fromHtml(
            SpacesApp.s(R.string.game_delete_sure, model!!.name),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        ))
        mDeleteChoiceView!!.setYesText(SpacesApp.s(R.string.sure_delete))
        mDeleteChoiceView!!.setYesAction {
            // The delete request is sent with an empty callback, and the dialog closes at once
            // without waiting for the result.
            AppController.delete(model!!.outerId) {}
            dismiss()
        }
        mDeleteChoiceView!!.alertButton()
        mDeleteChoiceView!!.setNoAction {
            if (this.questionShowed) {
                mDeleteChoiceView?.visibility = View.GONE
                this.questionShowed = false
            }
        }

        val deleteButton = view.findViewById<ButtonView>(R.id.delete_button)
        deleteButton.setTextColor(R.color.button_view_gray)
        deleteButton.setOnClickListener {
            if (this.questionShowed)
                return@setOnClickListener

            this.questionShowed = true
            mDeleteChoiceView?.visibility = View.VISIBLE
        }

        // TextUtils.isEmpty is true for both null and "", so the delete option is hidden whenever
        // no deleteUrl is given.
        if (TextUtils.isEmpty(model!!.deleteUrl)) {
            deleteButton.visibility = View.GONE
        }

        return view
    }

    companion object {
        fun setupAndShow(
            activity: AppActivity,
            appId: Int,
            fromIndex: Boolean = false
        ) {
            // The bundle is created here but filled only after the page loads.
            val bundle = Bundle()
            AppController.getPage(activity, appId, fromIndex) { model: AppPageModel ->
                if ((SpacesApp.getInstance().currentActivity != null)) {
                    bundle.putParcelable("model", model)
                    val fragment = AppEnterFragment()
                    fragment.arguments = bundle
                    fragment.show(
                        SpacesApp.getInstance().currentActivity!!.supportFragmentManager,
                        AppEnterFragment::class.java.name
                    )
                }
            }
        }
    }
}
