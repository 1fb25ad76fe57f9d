package com.mt.app.spaces.views.mail

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.views.AvatarView
import com.mt.app.spaces.views.base.RoundCountView

/**
 * Row of the mail contact list: avatar with online border, name, time of the last message, the
 * last message text and the count of new messages. The online border follows the bound contact
 * while it is shown.
 */
class ContactView : LinearLayout, ContactModel.OnContactStateChangedListener {
    val avatarView: AvatarView
    private val mNameView: TextView
    private val mDateView: TextView
    private val mMessageView: TextView
    private val mNewCounter: RoundCountView

    var model: ContactModel? = null
        set(value) {
            field?.removeOnContactStateChangedListener(this)
            field = value
            if (value != null) {
                value.addOnContactStateChangedListener(this)
                bind(value)
            }
        }

    constructor(context: Context?) : this(SpacesApp.context(context), null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val padding = Toolkit.dpToPx(8)
        setPadding(padding, padding, padding, padding)

        avatarView = AvatarView(context)
        addView(avatarView, LayoutParams(AVATAR_SIZE, AVATAR_SIZE).apply { rightMargin = padding })

        mNameView = line(TextView(context)).apply { setTextColor(SpacesApp.c(R.color.colorBlack)) }
        mDateView = TextView(context).apply { setTextColor(SpacesApp.c(R.color.inactive)) }
        mMessageView = line(TextView(context)).apply { setTextColor(SpacesApp.c(R.color.inactive)) }
        mNewCounter = RoundCountView(context)

        val top = LinearLayout(context)
        top.addView(mNameView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        top.addView(mDateView)
        val bottom = LinearLayout(context)
        bottom.gravity = Gravity.CENTER_VERTICAL
        bottom.addView(mMessageView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        bottom.addView(mNewCounter)

        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        texts.addView(top)
        texts.addView(bottom)
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun line(view: TextView): TextView {
        view.maxLines = 1
        view.ellipsize = TextUtils.TruncateAt.END
        return view
    }

    /**
     * The avatar is loaded only when the avatar view's tag is not this contact yet, so binding the
     * same contact again does not reload it.
     */
    private fun bind(contact: ContactModel) {
        mNameView.text = if (contact.isTalk() && !TextUtils.isEmpty(contact.talkName)) contact.talkName else contact.getHtml("name")

        if (avatarView.tag !== contact) {
            if (contact.isSync || TextUtils.isEmpty(contact.avatarForce)) avatarView.setImageResource(R.drawable.ic_empava)
            else SpacesApp.loadPictureInView(contact.avatar, avatarView)
            avatarView.tag = contact
        }
        avatarView.setOnline(contact.isOnline)

        mDateView.text = if (contact.mtime > 0) Toolkit.normalizeDate(contact.mtime, true) else ""
        mMessageView.text = contact.lastMessage?.getPreparedText(mMessageView) ?: ""

        if (contact.newCnt > 0) {
            mNewCounter.setCount(contact.newCnt)
            mNewCounter.visibility = VISIBLE
        } else {
            mNewCounter.visibility = GONE
        }
    }

    override fun onContactStateChanged(contact: ContactModel) {
        SpacesApp.runUI { if (contact === model) avatarView.setOnline(contact.isOnline) }
    }

    companion object {
        private val AVATAR_SIZE = Toolkit.dpToPx(48)
    }
}
