/*
 * Renders a chooser for who may see a record, with a tappable button showing the current access
 * and a hidden list of alternatives to switch to. Picking an alternative updates the button and
 * shows extra input: a password field for type 4, or a user list for type 5 whose chips are chosen
 * through a NewMessageFragment picker. The picker reports changes through a callback that keeps
 * the receivers map, the chip views and the picker's own selection in step. The owner must set
 * fragmentManager before the picker can open, call fill once to build the options, and later call
 * fillParams to copy the choice into request parameters.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.contacts.fragments.NewMessageFragment
import com.mt.app.spaces.classes.Access
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.api.ApiParams
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RightRadioButton
import com.mt.app.spaces.views.contacts.SelectedContactView
import java.io.IOException
import java.lang.ref.WeakReference

class AccessView : LinearLayout {
    private var mTitleText: TextView
    private var mAnotherAccessContainer: LinearLayout
    /**
     * True while mAnotherAccessContainer is open. The current-access click toggles it, and picking
     * an option resets it to false.
     */
    private var anotherLinksShowed: Boolean = false
    private var mCurrentAccess: ButtonView
    private var mPasswordContainer: LinearLayout
    private var mPasswordText: EditText
    private var mListContainer: LinearLayout
    private var mUsersList: FlexboxLayout
    private var mSelectListButton: ButtonView
    /**
     * Non-null exactly while a picker started by this view is shown. Every path that closes the
     * picker nulls this and resets the list button's arrow to point down.
     */
    private var newMessageFragment: NewMessageFragment? = null
    /**
     * Held weakly and supplied by the owner. While it is empty or cleared, the picker cannot be
     * opened, and close actions skip the fragment step but still reset the local state.
     */
    var fragmentManager: WeakReference<FragmentManager> = WeakReference(null)
    /**
     * Selected usernames mapped to their chip views in mUsersList. The keys are what fillParams
     * sends for type 5, and the values let a username's chip be removed.
     */
    private val receivers: MutableMap<String, SelectedContactView> = HashMap()
    /**
     * Defaults to 0 until fill sets it. An option click updates it, and fillParams reads it.
     */
    private var currentAccessType: Int = 0
    /**
     * Appended to every parameter name in fillParams so that several AccessViews can fill the same
     * ApiParams without clashing.
     */
    var postfix: String = ""

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.access_view, this, true)
        mTitleText = findViewById(R.id.title)
        mAnotherAccessContainer = findViewById(R.id.another_access)
        mPasswordContainer = findViewById(R.id.password_container)
        mListContainer = findViewById(R.id.list_container)
        mCurrentAccess = findViewById<ButtonView>(R.id.current_access)
        mCurrentAccess.setOnlyTextColor(R.color.blue_to_blue)
        // Toggles the alternatives list. Opening it also hides the password and user-list sections
        // and tears down an open picker. Closing it does not bring those sections back;
        // fillMainButton does that when an option is picked.
        mCurrentAccess.setOnClickListener {
            if (anotherLinksShowed) {
                mAnotherAccessContainer.visibility = GONE
                anotherLinksShowed = false
            } else {
                mAnotherAccessContainer.visibility = VISIBLE
                mListContainer.visibility = GONE
                mPasswordContainer.visibility = GONE
                anotherLinksShowed = true
                if (newMessageFragment != null) {
                    mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
                    // Removes the picker with an explicit transaction. The list button's path pops
                    // the back stack instead.
                    fragmentManager.get()?.beginTransaction()?.remove(newMessageFragment!!)?.commit()
                    newMessageFragment = null
                }
            }
        }
        mPasswordText = findViewById(R.id.password)
        mUsersList = findViewById(R.id.users_list)
        mUsersList.setFlexWrap(FlexWrap.WRAP)
        mSelectListButton = findViewById<ButtonView>(R.id.select_list_users)
        mSelectListButton.setTextColor(R.color.button_view_gray)
        mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
        // Opens or closes the user picker. The arrow icon mirrors the state: up while the picker
        // is open, down while it is closed.
        mSelectListButton.setOnClickListener {
            if (newMessageFragment != null) {
                mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
                fragmentManager.get()?.popBackStack()
                newMessageFragment = null
            } else {
                mSelectListButton.setRightIcon(R.drawable.ic_arrow_up)
                fragmentManager.get()?.let {
                    // Passes a copy of the current usernames so the picker starts from the
                    // existing selection. Later changes come back only through the callback below.
                    newMessageFragment = NewMessageFragment.start(
                        it,
                        R.id.user_list_container,
                        ArrayList(receivers.keys),
                        true,
                        object : NewMessageFragment.OnContactSelected {

                            // Reconciles the chips with the picker's full set by applying only the
                            // differences. Example: receivers {a, b} and usernames {b, c} delete a
                            // and add c, and b's chip is left untouched.
                            override fun onUserListChange(usernames: Set<String>) {
                                (receivers.keys subtract usernames).forEach {
                                    selectedDelete(it)
                                }
                                (usernames subtract receivers.keys).forEach {
                                    selectedAdd(it)
                                }
                            }

                            private fun selectedAdd(username: String) {
                                val selContact =
                                    SelectedContactView(SpacesApp.context(mSelectListButton.context), username)
                                selContact.setButtonPadding(Toolkit.dpToPx(10))
                                mUsersList.addView(selContact)
                                // Checked before the insert below so that it fires only for the
                                // first chip, giving the list its padding once. selectedDelete
                                // clears the padding when the last chip goes.
                                if (receivers.isEmpty()) {
                                    mUsersList.setPadding(
                                        Toolkit.dpToPx(6),
                                        0,
                                        Toolkit.dpToPx(6),
                                        Toolkit.dpToPx(6)
                                    )
                                }
                                receivers[username] = selContact
                                // Removing a chip through its own cancel button goes through the
                                // same delete path, so the picker also drops the user.
                                selContact.cancelButton.setOnClickListener {
                                    selectedDelete(username)
                                }
                            }

                            // Drops a username's chip and map entry, and returns true if it was
                            // present or false otherwise. Unknown names change nothing.
                            private fun selectedDelete(username: String): Boolean {
                                receivers[username]?.let { selContact ->
                                    mUsersList.removeView(selContact)
                                    receivers.remove(username)
                                    if (receivers.isEmpty()) {
                                        mUsersList.setPadding(0, 0, 0, 0)
                                    }
                                    // Keeps the picker's selection in step when the chip is
                                    // removed from this view rather than from the picker.
                                    newMessageFragment?.cancelUser(username)
                                    return true
                                }
                                return false
                            }

                            // Picking a single contact closes the picker the same way the list
                            // button does.
                            override fun onContactSelected(contact: ContactModel) {
                                mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
                                fragmentManager.get()?.popBackStack()
                                newMessageFragment = null
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Used when inflated from XML. It builds the same layout and wiring as the single-argument
     * constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.access_view, this, true)
        mTitleText = findViewById(R.id.title)
        mAnotherAccessContainer = findViewById(R.id.another_access)
        mPasswordContainer = findViewById(R.id.password_container)
        mListContainer = findViewById(R.id.list_container)
        mCurrentAccess = findViewById<ButtonView>(R.id.current_access)
        mCurrentAccess.setOnlyTextColor(R.color.blue_to_blue)
        mCurrentAccess.setOnClickListener {
            if (anotherLinksShowed) {
                mAnotherAccessContainer.visibility = GONE
                anotherLinksShowed = false
            } else {
                mAnotherAccessContainer.visibility = VISIBLE
                mListContainer.visibility = GONE
                mPasswordContainer.visibility = GONE
                anotherLinksShowed = true
                if (newMessageFragment != null) {
                    mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
                    fragmentManager.get()?.beginTransaction()?.remove(newMessageFragment!!)?.commit()
                    newMessageFragment = null
                }
            }
        }
        mPasswordText = findViewById(R.id.password)
        mUsersList = findViewById(R.id.users_list)
        mUsersList.setFlexWrap(FlexWrap.WRAP)
        mSelectListButton = findViewById<ButtonView>(R.id.select_list_users)
        mSelectListButton.setTextColor(R.color.button_view_gray)
        mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
        mSelectListButton.setOnClickListener {
            if (newMessageFragment != null) {
                mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
                fragmentManager.get()?.popBackStack()
                newMessageFragment = null
            } else {
                mSelectListButton.setRightIcon(R.drawable.ic_arrow_up)
                fragmentManager.get()?.let {
                    newMessageFragment = NewMessageFragment.start(
                        it,
                        R.id.user_list_container,
                        ArrayList(receivers.keys),
                        true,
                        object : NewMessageFragment.OnContactSelected {
                            override fun onUserListChange(usernames: Set<String>) {
                                (receivers.keys subtract usernames).forEach {
                                    selectedDelete(it)
                                }
                                (usernames subtract receivers.keys).forEach {
                                    selectedAdd(it)
                                }
                            }

                            private fun selectedAdd(username: String) {
                                val selContact =
                                    SelectedContactView(SpacesApp.context(mSelectListButton.context), username)
                                selContact.setButtonPadding(Toolkit.dpToPx(10))
                                mUsersList.addView(selContact)
                                if (receivers.isEmpty()) {
                                    mUsersList.setPadding(
                                        Toolkit.dpToPx(6),
                                        0,
                                        Toolkit.dpToPx(6),
                                        Toolkit.dpToPx(6)
                                    )
                                }
                                receivers[username] = selContact
                                selContact.cancelButton.setOnClickListener {
                                    selectedDelete(username)
                                }
                            }

                            private fun selectedDelete(username: String): Boolean {
                                receivers[username]?.let { selContact ->
                                    mUsersList.removeView(selContact)
                                    receivers.remove(username)
                                    if (receivers.isEmpty()) {
                                        mUsersList.setPadding(0, 0, 0, 0)
                                    }
                                    newMessageFragment?.cancelUser(username)
                                    return true
                                }
                                return false
                            }

                            override fun onContactSelected(contact: ContactModel) {
                                mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
                                fragmentManager.get()?.popBackStack()
                                newMessageFragment = null
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Shows an access on the main button and adapts the layout and the extra inputs to its type.
     * It is called both from fill and from each option click.
     */
    private fun fillMainButton(access: Access) {
        mCurrentAccess.setText(access.title)
        val iconDrawable = access.iconDrawable
        if (iconDrawable != null) {
            mCurrentAccess.setIcon(iconDrawable)
        }
        // Access types 5 and 3 place the access button below the title instead of beside it
        (mTitleText.layoutParams as? RelativeLayout.LayoutParams)?.let {
            if (access.type == 5 || access.type == 3) {
                it.removeRule(RelativeLayout.ALIGN_TOP)
                it.removeRule(RelativeLayout.ALIGN_BOTTOM)
            } else {
                it.addRule(RelativeLayout.ALIGN_TOP, R.id.current_access)
                it.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.current_access)
            }
        }
        (mCurrentAccess.layoutParams as? RelativeLayout.LayoutParams)?.let {
            if (access.type == 5 || access.type == 3) {
                it.addRule(RelativeLayout.BELOW, R.id.title)
                // An anchor of 0 unsets RIGHT_OF, which undoes the side-by-side placement used by
                // the other types.
                it.addRule(RelativeLayout.RIGHT_OF, 0)
            } else {
                it.addRule(RelativeLayout.BELOW, 0)
                it.addRule(RelativeLayout.RIGHT_OF, R.id.title)
            }
        }
        // Only one extra section can be visible at a time: the password for type 4, or the user
        // list for type 5. Every other type hides both.
        mPasswordContainer.visibility = if (access.type == 4) VISIBLE else GONE
        mListContainer.visibility = if (access.type == 5) VISIBLE else GONE
        // Switching access closes any open picker, even when the new type is 5.
        if (newMessageFragment != null) {
            mSelectListButton.setRightIcon(R.drawable.ic_arrow_down)
            fragmentManager.get()?.beginTransaction()?.remove(newMessageFragment!!)?.commit()
            newMessageFragment = null
        }
    }

    /**
     * Builds one radio option per entry of accessTypes and marks the entry that equals
     * currentAccessType. Existing options are not cleared, so a second call appends more buttons.
     */
    fun fill(
        title: String = SpacesApp.s(R.string.who_see_record),
        accessTypes: List<Int>,
        currentAccessType: Int = 0
    ) {
        mTitleText.text = title
        this.currentAccessType = currentAccessType
        fillMainButton(Access(currentAccessType))
        val types = ArrayList<Access>()
        accessTypes.forEach {
            types.add(Access(it))
        }
        types.forEach { access ->
            var img: Drawable? = null
            try {
                img = access.iconDrawable
            } catch (e: IOException) {
                e.printStackTrace()
            }
            val button = RightRadioButton(
                context,
                access.type,
                img,
                access.title
            )
            // Selecting an option closes the list, stores the type and refreshes the main button.
            // It then unchecks every other RightRadioButton, so only one stays checked.
            button.onClick = { rButton ->
                mAnotherAccessContainer.visibility = GONE
                anotherLinksShowed = false
                this.currentAccessType = access.type
                fillMainButton(access)
                for (i in 0..mAnotherAccessContainer.childCount) {
                    val bt = mAnotherAccessContainer.getChildAt(i)
                    if (bt is RightRadioButton && bt.checkId != access.type) {
                        bt.isChecked = false
                    }
                }
            }
            // Only the option whose type equals the starting type begins checked. If none matches,
            // all start unchecked.
            if (access.type == currentAccessType) {
                button.isChecked = true
            }
            button.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            mAnotherAccessContainer.addView(button)
        }
    }

    /**
     * Writes the chosen access under keys carrying the postfix. Example: with postfix "_2" and
     * type 4 it puts "M_2" and "pass_2". Type 5 adds "usErs_2" instead, and any other type writes
     * only "M_2".
     */
    fun fillParams(params: ApiParams) {
        params.put("M$postfix", currentAccessType)
        if (currentAccessType == 4) {
            // The EditText's current text is passed as it stands, so an empty field still sends
            // the key.
            params.put("pass$postfix", mPasswordText.text)
        }
        if (currentAccessType == 5) {
            // Only the usernames are sent; the chip views stay local.
            params.put("usErs$postfix", receivers.keys)
        }
    }
}
