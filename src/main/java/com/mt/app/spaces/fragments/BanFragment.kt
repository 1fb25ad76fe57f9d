/*
 * Bans a user over a mail message through a two-step exchange with the api/blacklist endpoint.
 * setupAndShow first posts "objectMessage" for the message, then puts the message id, object type,
 * user and returned text into arguments and shows a BanFragment. onCreateDialog reads those
 * arguments into fields, builds the duration adapter and then calls createView, which stores the
 * spinner, checkbox and comment field for later use. send reads those stored views and posts
 * "add"; on success it broadcasts ACTION_USER_BAN and dismisses. onDestroyView clears the stored
 * views, so send does nothing once the dialog's views are gone.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.classes.api.ApiQuery
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import org.json.JSONObject

class BanFragment : DialogFragment() {
    private var mAdapter: TimeAdapter? = null
    private var mUserModel: AuthorUserModel? = null
    private var mViolation: CharSequence? = null
    private var mTimeValue: Spinner? = null
    private var mSendComp: AppCompatCheckBox? = null
    private var mUserComment: EditText? = null
    /**
     * Filled from the "id" and "type" arguments, which default to -1 when the key is missing; they
     * stay 0 only when there is no arguments bundle at all.
     */
    private var mObjectId = 0
    private var mObjectType = 0

    /**
     * Only TYPE_MAIL (19) and TYPE_MAIL_TALK (80) have labels; any other value, such as -1 from a
     * missing "type" argument, gives an empty section label.
     */
    private fun getSectionTitle(type: Int): String {
        return when (type) {
            TYPE_MAIL -> getString(R.string.mail)
            TYPE_MAIL_TALK -> getString(R.string.talk)
            else -> ""
        }
    }

    /**
     * Returns silently, with no progress dialog, when createView has not run yet or onDestroyView
     * has already cleared the views.
     */
    private fun send() {
        if (mTimeValue == null ||
            mSendComp == null ||
            mUserComment == null) {
            return
        }

        // Both the success and failure callbacks hide this dialog, so any new exit path from the
        // request must hide it too.
        Toolkit.showProgressDialog(
            R.string.loading,
            SpacesApp.context(activity))

        val params = ApiParams()
        params.put("user_comment", mUserComment!!.text.toString())
        // The spinner holds TimeAdapter entries, and their key is sent as the duration; choosing
        // the third row sends Ban_time=24, and the last row sends 0.
        params.put("Ban_time", (mTimeValue!!.selectedItem as TimeAdapter.Entry).key)
        // Asserts that the "user" argument was supplied and has a name; if either is missing, this
        // line throws before any request is sent.
        params.put("user", mUserModel!!.name!!)
        params.put("Ot", mObjectType)
        params.put("Oid", mObjectId)
        params.put("CK", SpacesApp.instance.ck)
        params.put("Complain", if (mSendComp!!.isChecked) 1 else 0)

        val query = ApiQuery.post(
            ApiQuery.getAction("api/blacklist"), "add", params)

        query.onSuccess { _: Int, _: JSONObject ->
            Toolkit.hideProgressDialog()
            // Observers receive the banned user's name before the dialog closes.
            Observation.getInstance().post(
                Observation.ACTION_USER_BAN, mUserModel!!.name)

            SpacesApp.instance.showToast(
                SpacesApp.s(R.string.user_has_been_banned),
                Toast.LENGTH_LONG)

            // dismissAllowingStateLoss still closes the dialog after the activity has saved its
            // state, which a late network callback can run into.
            dismissAllowingStateLoss()
        }

        query.onFailure { _: Int, response: JSONObject ->
            Toolkit.hideProgressDialog()
            SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
        }

        query.execute()
    }

    /**
     * The form is inflated without a parent because the AlertDialog built in onCreateDialog hosts
     * it.
     */
    fun createView(inflater: LayoutInflater,
                   savedInstanceState: Bundle?): View {
        val view = inflater.inflate(
            R.layout.ban_view, null, false)

        var tv = view.findViewById<TextView>(R.id.user_title)
        tv.text = "${getString(
            R.string.inhabitant)}:"

        tv = view.findViewById(R.id.section_title)
        tv.text = "${getString(
            R.string.section)}:"

        tv = view.findViewById(R.id.violation_title)
        tv.text = "${getString(
            R.string.foul)}:"

        tv = view.findViewById(R.id.time_title)
        tv.text = "${getString(
            R.string.time)}:"

        tv = view.findViewById(R.id.section_value)
        tv.text = getSectionTitle(mObjectType)

        // Shows the "text" argument, which setupAndShow fills from the server's "message" field.
        val view1 = view.findViewById<UpdateDrawableTextView>(
            R.id.violation)
        view1.text =  Toolkit.prepareTextForView(
            mViolation.toString(), view1)

        // This assigns mAdapter, which onCreateDialog creates before calling this method;
        // reversing that order would leave the spinner empty.
        mTimeValue = view.findViewById(R.id.time_value)
        mTimeValue?.adapter = mAdapter

        val view11 = view.findViewById<AuthorUserView>(
            R.id.user_widget)
        view11.setModel(mUserModel!!)

        mUserComment = view.findViewById(R.id.comment_value)
        mSendComp = view.findViewById(
            R.id.send_complaint_to_admin)

        // compoundDrawables is ordered left, top, right, bottom, so the left icon is resized to a
        // 16dp square. setCompoundDrawables uses the bounds set here and clears the other three
        // sides.
        if (mSendComp != null) {
            mSendComp!!.setTextColor(
                ContextCompat.getColorStateList(
                  SpacesApp.instance, R.color.blacklist_checkbox))

            val sizePx = Toolkit.dpToPx(16)
            val drawable = mSendComp!!.compoundDrawables

            drawable[0].setBounds(
                0, 0, sizePx, sizePx)

            mSendComp!!.setCompoundDrawables(
                 drawable[0], null, null, null)
        }

        val view2 = view.findViewById<ButtonView>(
            R.id.add)
        view2.setTextColor(
            R.color.button_view)
        // Only this button sends a request; the cancel button dismisses without contacting the
        // server.
        view2.setOnClickListener { send() }

        val view3 = view.findViewById<ButtonView>(
            R.id.cancel)
        view3.setTextColor(
            R.color.button_view_gray)
        view3.setOnClickListener { dismiss() }

        return view
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): AppCompatDialog {
        super.onCreateDialog(savedInstanceState)

        if (arguments != null) {
            // requireArguments is safe here because the surrounding check has confirmed that
            // arguments exist.
            mObjectId = requireArguments().getInt("id", -1)
            mObjectType = requireArguments().getInt("type", -1)
            mUserModel = requireArguments()
                .getParcelable("user")
            mViolation = requireArguments()
                .getCharSequence("text")
        }

        // Must run before createView, which attaches this adapter to the spinner.
        mAdapter = TimeAdapter(activity!!)

        val builder = AlertDialog.Builder(
            requireActivity(),
            R.style.Theme_Spaces_Dialog)

        val inflater = LayoutInflater.from(
            activity)

        val view = createView(inflater, savedInstanceState)
        return builder.setView(view)
            .setTitle(R.string.black_list)
            .create()
    }

    /**
     * Dropping the view references keeps the fragment from holding the dialog's views and makes
     * send's null check stop later clicks.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        mTimeValue = null
        mSendComp = null
        mUserComment = null
    }

    /**
     * A fixed list of five ban durations for the spinner. BaseAdapter's drop-down view goes
     * through getView, so drop-down rows are first inflated in link colour and then recoloured
     * black in getDropDownView.
     */
    private class TimeAdapter(
        private val mContext: Context) : BaseAdapter() {

        private val mMap = ArrayList<Entry>()

        class Entry(
            var key: Int,
            var `val`: String)

        override fun getDropDownView(
            position: Int, convertView: View?, parent: ViewGroup): View {

            val view = super.getDropDownView(
                position, convertView, parent) as TextView

            view.setTextColor(SpacesApp.c(
                R.color.colorBlack))

            return view
        }

        override fun getView(
            position: Int, convertView: View?,
            parent: ViewGroup): View {

            val entry = getItem(position)
            // A recycled view keeps the colour it was given when it was first inflated; only its
            // text is replaced.
            var textView = convertView as TextView?

            if (textView == null) {
                val view = LayoutInflater
                    .from(mContext)
                    .inflate(R.layout
                    .blacklist_time_spinner_item,
                    parent, false)

                textView = view as TextView
                textView.setTextColor(
                    SpacesApp.c(R.color.link))
            }

            textView.text = entry.`val`
            return textView
        }

        override fun getItem(position: Int): Entry {
            return mMap[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return mMap.size
        }

        // Ban durations in hours; 0 stands for a permanent ban
        init {
            // Each row's title is the number of hours followed by the localized hour word.
            // Insertion order is the spinner order, so the spinner starts on the first row, one
            // hour.
            var title = "1 " +
                    mContext.getString(R.string.hour_l)

            mMap.add(Entry(1, title))
            title = "6 " +
                    mContext.getString(R.string.hour_l)

            mMap.add(Entry(6, title))
            title = "24 " +
                    mContext.getString(R.string.hour_l)

            mMap.add(Entry(24, title))
            title = "120 " +
                    mContext.getString(R.string.hour_l)

            mMap.add(Entry(120, title))
            title = mContext.getString(R.string.forever)
            mMap.add(Entry(0, title))
        }
    }

    companion object {
        /**
         * These values are sent to the server as "Ot" and select the section label shown in the
         * form.
         */
        const val TYPE_MAIL = 19
        const val TYPE_MAIL_TALK = 80

        @JvmStatic fun setupAndShow(
            message: MessageModel, userModel: AuthorUserModel) {

            // Messages whose author is a talk use the talk type, 80; all others use the mail type,
            // 19.
            val ot: Int = if (message.author!!.isTalk) {
                TYPE_MAIL_TALK

            } else {
                TYPE_MAIL
            }

            val params = ApiParams()
            params.put("user", userModel.name!!)
            params.put("Ot", ot)
            params.put("Oid", message.outerId)
            params.put("CK", SpacesApp.instance.ck)

            val activity = SpacesApp.instance
                .currentActivity

            // Asserts that an activity is in front when the ban starts; its progress dialog covers
            // the first request.
            activity!!.showProgressDialog()

            val query = ApiQuery.post(
                ApiQuery.getAction("api/blacklist"),
                "objectMessage", params)

            query.onSuccess(fun(
                _: Int, response: JSONObject) {
                // The current activity is looked up again when the response arrives instead of
                // reusing the one captured at the start; the failure handler hides the progress
                // dialog on the captured activity.
                val activity2 = SpacesApp.instance
                    .currentActivity

                activity2!!.hideProgressDialog()

                val bundle = Bundle()
                bundle.putInt("id", message.outerId)
                bundle.putInt("type", ot)
                bundle.putParcelable("user", userModel)
                // getString throws if the response has no "message" field, and then no dialog is
                // shown.
                bundle.putCharSequence("text",
                    response.getString("message"))

                val dialog = BanFragment()
                dialog.arguments = bundle

                val activity3 = SpacesApp.instance
                    .currentActivity

                // The class name serves as the fragment tag, so every ban dialog shares the same
                // tag.
                dialog.show(activity3!!.supportFragmentManager,
                    BanFragment::class.java.name)
            })

            query.onFailure { _: Int, response: JSONObject ->
                activity.hideProgressDialog()
                SpacesApp.instance.showToast(ApiQuery.getCodeString(response), Toast.LENGTH_SHORT)
            }

            query.execute()
        }
    }
}
