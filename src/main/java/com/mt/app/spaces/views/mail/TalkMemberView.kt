/*
 * Binds one conversation member's data to an inflated row and turns the delete button into a
 * removal request. setModel fills the avatar, the name line, the status and last-visit lines, and
 * wires the click handlers. The caller registers a StateListener through setStateListener. The
 * delete flow reports to that listener: once immediately, and again through the two Command
 * callbacks handed to TalkMembersController.delete. Every call to setModel sets the visibility of
 * each toggled child, so a row can be rebound to another model safely.
 */
package com.mt.app.spaces.views.mail

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.controllers.TalkMembersController
import com.mt.app.spaces.models.mail.TalkMemberModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import java.lang.ref.WeakReference

class TalkMemberView(context: Context) : RelativeLayout(context) {
    private val avatarView: CorneredImageView
    private val authorView: UpdateDrawableTextView
    private val inviteInfoView: TextView
    private val lastVisitView: TextView
    private val lastVisitOnSiteView: TextView
    private val mDeleteUser: ButtonView
    private val mDisabled: RelativeLayout

    /**
     * Stays -1 until setModel runs, then holds the outerId of the model bound most recently.
     */
    private var currentModelId = -1

    /**
     * The listener is held weakly, so this view does not keep it alive. If it has been collected,
     * every callback below is skipped.
     */
    var mStateListenerRef: WeakReference<StateListener?> = WeakReference<StateListener?>(null)

    /**
     * Implemented by the row's owner. onMemberDelete fires at once on delete, while the other two
     * are called from the Commands passed to TalkMembersController.delete.
     */
    interface StateListener {
        fun onMemberDelete(talkMember: TalkMemberModel)
        fun onMemberFullDelete(talkMember: TalkMemberModel)
        fun onMemberAdd(talkMember: TalkMemberModel)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.talk_member_view, this, true)

        this.avatarView = this.findViewById(R.id.avatar)
        this.authorView = this.findViewById(R.id.user)
        this.inviteInfoView = this.findViewById(R.id.invite_info)
        this.lastVisitView = this.findViewById(R.id.last_time)
        this.lastVisitOnSiteView = this.findViewById(R.id.last_time_on_site)
        this.mDeleteUser = this.findViewById(R.id.delete_user)
        this.mDisabled = this.findViewById(R.id.disabled)
    }


    fun getCurrentModelId(): Int {
        return this.currentModelId
    }

    /**
     * Re-applies every visual state from the model, including resetting views that an earlier
     * model changed.
     */
    fun setModel(model: TalkMemberModel) {
        // Inside the anonymous Command objects, this would refer to the Command, so the row is
        // captured here. The Commands read mStateListenerRef when they run, which picks up a
        // listener set after binding.
        val view = this

        this.currentModelId = model.outerId

        // The lambda parameter shadows the outer view. The redirect is skipped when the model has
        // no url.
        this.setOnClickListener { view: View? ->
            if (!TextUtils.isEmpty(
                    model.url
                )
            ) {
                MainActivity.redirectOnClick(view, model.url!!)
            }
        }
        // With no avatar, INVISIBLE is used instead of GONE, so the space the avatar would occupy
        // is kept.
        if (model.avatar != null) {
            this.avatarView.visibility = VISIBLE
            this.avatarView.width = Toolkit.dp(model.avatar!!.width)
            this.avatarView.height = Toolkit.dp(model.avatar!!.height)

            SpacesApp.loadPictureInView(model.avatar!!.URL!!, this.avatarView)
        } else {
            this.avatarView.visibility = INVISIBLE
        }

        val authorName = StringBuilder()
        // Non-breaking spaces keep the status icon, name and grant together when the line wraps.
        // onlineStatus must be non-null, or the !! throws.
        authorName.append(Toolkit.taggedUserIcon(model.onlineStatus!!.currentIcon)).append("\u00A0")
        authorName.append(model.getHtml("mName"))

        if (!TextUtils.isEmpty(model.grant)) {
            authorName.append("\u00A0").append(model.grant)
        }

        this.authorView.text =
            Toolkit.prepareTextForView(
                authorName.toString(),
                authorView
            )

        // Invite info takes priority over the inactive state. For example, an inactive member with
        // invite info shows that info, and mDisabled is hidden. Only the inactive branch shows
        // mDisabled.
        if (!TextUtils.isEmpty(model.mailInviteInfo)) {
            this.inviteInfoView.text =
                HtmlCompat.fromHtml(model.mailInviteInfo!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
            this.inviteInfoView.setTextColor(SpacesApp.c(R.color.warn_text))
            mDisabled.visibility = GONE
        } else if (model.isInactive()) {
            this.inviteInfoView.text = model.inactiveText()
            this.inviteInfoView.setTextColor(SpacesApp.c(R.color.warn_text))
            mDisabled.visibility = VISIBLE
        } else {
            this.inviteInfoView.setText(R.string.talk_creator)
            this.inviteInfoView.setTextColor(SpacesApp.c(R.color.sync_status_color_accept))
            mDisabled.visibility = GONE
        }

        // Exactly one of the two last-visit views is visible. An empty or null lastVisit falls
        // back to the online label.
        if (!TextUtils.isEmpty(model.lastVisit)) {
            lastVisitView.text = model.lastVisit
            lastVisitView.visibility = VISIBLE
            lastVisitOnSiteView.visibility = GONE
        } else {
            lastVisitOnSiteView.setText(R.string.online_loc)
            lastVisitOnSiteView.setTextColor(SpacesApp.c(R.color.user_online))
            lastVisitView.visibility = GONE
            lastVisitOnSiteView.visibility = VISIBLE
        }

        this.mDeleteUser.visibility = if (model.canDelete()) VISIBLE else GONE

        // The layout params place the button below the avatar. They are handed to
        // setOnClickListenerWithChoice together with this row.
        val deleteUserLayout = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        deleteUserLayout.addRule(BELOW, R.id.avatar)
        this.mDeleteUser.setOnClickListenerWithChoice(
            HtmlCompat.fromHtml(
                SpacesApp.s(
                    R.string.delete_from_talk_sure,
                    model.getHtml("mName")
                ), HtmlCompat.FROM_HTML_MODE_LEGACY
            ),
            {
                // The listener is not informed here. The controller decides when to run the first
                // Command (full delete) or the second (re-add).
                TalkMembersController.delete(model.contactId, model.deleteId, object : Command() {
                    override fun execute() {
                        val listener: StateListener? = view.mStateListenerRef.get()
                        listener?.onMemberFullDelete(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        val listener: StateListener? = view.mStateListenerRef.get()
                        listener?.onMemberAdd(model)
                    }
                })

                // Runs right after delete() returns, so the listener learns of the removal without
                // waiting for either Command.
                val listener: StateListener? = view.mStateListenerRef.get()
                listener?.onMemberDelete(model)
            }, null, this, deleteUserLayout
        )
        mDeleteUser.contentDescription =
            SpacesApp.s(R.string.delete_user_with_name, model.getHtml("mName"))
    }

    /**
     * Replaces the previous reference. Passing null clears it.
     */
    fun setStateListener(deleteListener: StateListener?) {
        this.mStateListenerRef = WeakReference<StateListener?>(deleteListener)
    }
}
