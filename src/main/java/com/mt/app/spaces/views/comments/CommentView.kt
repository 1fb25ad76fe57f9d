/*
 * Renders one comment as a list row, either as a compact tappable card or as a full item with
 * author, reply quote, attachments, voting, edit, hide, delete and nested replies. setModel picks
 * the mode from the model. In full mode, renderListItem wires click listeners that call the
 * CommentsController and VoteController, then update the widgets from the model once those calls
 * report back. The controller, parent fragment, sub-comment fragment and removed widget are held
 * through weak references, and every listener re-reads them at click time and stops if they are
 * gone. Call subComment and setController before setModel, because rendering reads isSubComment
 * and may reveal sub-comments at once, which needs the controller.
 */
package com.mt.app.spaces.views.comments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.classes.html.ClickableMovementMethod
import com.mt.app.spaces.controllers.ComplainController
import com.mt.app.spaces.controllers.CommentsController
import com.mt.app.spaces.controllers.VoteController
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.views.CorneredImageView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.ChoiceView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import java.lang.ref.WeakReference

class CommentView(context: Context) : RelativeLayout(context) {

    /**
     * Set true only by revealSubComments and false only by the collapse taps. Delete and restore
     * read it to decide whether the nested fragment's controller must be suspended or resumed.
     */
    var isSubCommentsRevealed = false
        private set
    /**
     * Lock used by the reply button listener so that the check of haveReply and the form swap
     * happen as one step.
     */
    private val replyLOCK = Any()
    /**
     * True while this row's mFormContainer holds the reply form. The reply button toggles on it,
     * and resetForm clears it.
     */
    var haveReply = false
    /**
     * Set after a delete succeeds and cleared after a restore. renderListItem reads it so that a
     * rebound row shows the removed widget again instead of the comment body.
     */
    var removed = false
    /**
     * Filled the first time the removed-widget stub is inflated. Later calls read it because the
     * stub is no longer in the layout by then.
     */
    private var mRemovedWidgetRef = WeakReference<RelativeLayout?>(null)

    /**
     * Weak so the row does not keep the controller alive. Listeners treat a cleared reference as
     * "do nothing".
     */
    private var mControllerRef = WeakReference<CommentsController?>(null)
    /**
     * Set by setSubFragment when this row lives inside a nested comments fragment. Reply and edit
     * hand it to the form as its temporary target.
     */
    private var mParentSubFragmentRef = WeakReference<CommentsFragment?>(null)
    /**
     * Points to the nested fragment that revealSubComments created for this row's replies.
     */
    private var mSubFragmentRef = WeakReference<CommentsFragment?>(null)
    /**
     * Comes from setModel. Its child fragment manager hosts the sub-comments fragment.
     */
    private var mParentFragmentRef = WeakReference<CommentsFragment?>(null)
    /**
     * Last model rendered by renderListItem. revealSubComments falls back to it when called with a
     * null model, and renderLight does not set it.
     */
    private var mModel: CommentModel? = null

    private val mAll: RelativeLayout
    private val mAuthorContainer: RelativeLayout
    private val dateView: TextView
    private val avatarView: CorneredImageView
    private val commentTextView: UpdateDrawableTextView
    private val replyView: TextView
    private val changeView: TextView
    private val hideView: TextView
    private val deleteView: TextView
    private val replyInfoView: TextView
    private val replyInfoOutsideView: TextView
    private val counterView: TextView
    private val likeView: AppCompatImageView
    private val dislikeView: AppCompatImageView
    private val mCommentFooter: RelativeLayout
    private val mReplyTextContainer: LinearLayout
    private val mReplyText: UpdateDrawableTextView
    private val mMainAttachContainer: LinearLayout
    private val mMainReplyAttachContainer: LinearLayout
    /**
     * Holds either the inline reply form or the complaint question. While it is filled, the
     * sub-comment button is laid out below it.
     */
    val mFormContainer: FrameLayout
    private val mSubCommentsContainer: FrameLayout
    private val mAuthorWidget: LinearLayout
    private val mAfterDislikeView: TextView
    /**
     * Hidden together with expandableWidget while the comment is shown as removed.
     */
    val standardWidget: RelativeLayout
    val expandableWidget: RelativeLayout

    val subCommentButton: ButtonView
    /**
     * Generated id given to mFormContainer so that RelativeLayout BELOW rules can point at it.
     */
    val formId: Int
    private val subCommentsId: Int
    /**
     * Set only by subComment. It changes which view gets the background and indents the removed
     * widget.
     */
    private var isSubComment = false
    /**
     * While true, like and dislike taps are ignored. The vote commands passed to VoteController
     * set and clear it.
     */
    var voteInProgress = false

    /**
     * Picks the counter tint from the sign of the vote sum: for example -3 gives the dislike
     * color, 5 gives the like color and 0 gives the neutral action bar color.
     */
    private fun getCounterColor(voteSum: Int): ColorStateList {
        val colorStateList = AppCompatResources.getColorStateList(
            SpacesApp.getInstance(),
            when {
                voteSum < 0 -> {
                    R.color.action_bar_dislike
                }
                voteSum > 0 -> {
                    R.color.action_bar_like
                }
                else -> {
                    R.color.action_bar
                }
            }
        )
        return colorStateList
    }

    /**
     * Returns the removed-comment widget, inflating it from its ViewStub on the first call. On
     * each call it rebinds the cancel button to restore this model. It throws InflateException
     * when neither the stub nor a remembered widget exists.
     */
    @Throws(InflateException::class)
    internal fun getRemovedView(model: CommentModel, mLayout: ViewGroup): View {
        // inflate removed widget stub if not already created and initialize the view
        val removedWidgetStub = mLayout.findViewById<ViewStub>(R.id.removed_widget_stub)
        // After ViewStub.inflate the stub removes itself from the hierarchy, so a null stub means
        // the widget was inflated earlier and only the weak reference can find it.
        val removedWidget: RelativeLayout? = if (removedWidgetStub != null) {
            removedWidgetStub.inflate()
            mLayout.findViewById<RelativeLayout>(R.id.removed_widget).also {
                mRemovedWidgetRef = WeakReference(it)
            }
        } else
            mRemovedWidgetRef.get()

        if (removedWidget == null)
            throw InflateException()

        // Sub-comments get the same 40dp indent that subComment applies to the standard widget, so
        // the removed placeholder lines up with it.
        if (isSubComment) {
            removedWidget.setBackground(SpacesApp.d(R.drawable.button_view_state))
            val params1 = removedWidget.layoutParams as RelativeLayout.LayoutParams
            params1.leftMargin = Toolkit.dpToPx(40)
            removedWidget.layoutParams = params1
        }

        val cancelDeleteView = mLayout.findViewById<TextView>(R.id.cancel_delete)
        // The listener captures this call's model and widget. It does nothing when the controller
        // is gone.
        cancelDeleteView.setOnClickListener {
            val controller = mControllerRef.get()
            if (controller != null) {
                // The model is marked as not removed before the request returns, and a suspended
                // nested list is resumed at the same point.
                model.isRemoved = false
                if (isSubCommentsRevealed) {
                    mSubFragmentRef.get()?.controller?.isSuspended = false
                }

                // The UI is restored only inside the callback, switched to the main thread with
                // runUI, so the row keeps showing the removed widget until the controller reports
                // back.
                controller.restore(model.outerId.toLong(), object : Command() {
                    override fun execute() {
                        SpacesApp.runUI {
                            standardWidget.visibility = View.VISIBLE
                            expandableWidget.visibility = View.VISIBLE
                            removedWidget.visibility = View.GONE
                            removed = false
                        }
                    }
                })
            }
        }

        return removedWidget
    }

    /**
     * Compact mode: the whole card opens the comment URL, and the footer and author block are
     * hidden. Reply info, text and attachments are shown read-only.
     */
    private fun renderLight(model: CommentModel) {
        background = SpacesApp.d(R.drawable.comment_light)
        mAll.isFocusable = true
        mAll.isClickable = true
        // uRL is force-unwrapped when tapped, so a light model without a URL throws on click.
        mAll.setOnClickListener { v -> MainActivity.redirectOnClick(v, model.uRL!!) }
        mCommentFooter.visibility = View.GONE
        mAuthorContainer.visibility = View.GONE

        if (!TextUtils.isEmpty(model.replyUserName)) {
            replyInfoOutsideView.text = HtmlCompat.fromHtml(
                    SpacesApp.s(if (model.userIsFemale()) R.string.reply_from_female else R.string.reply_from_male,
                            model.replyUserName), HtmlCompat.FROM_HTML_MODE_LEGACY)
            replyInfoOutsideView.visibility = View.VISIBLE

            // replyAttachments must be non-null whenever a reply user name is present.
            if (model.replyAttachments!!.size > 0) {
                mMainReplyAttachContainer.visibility = View.VISIBLE
                mMainReplyAttachContainer.removeAllViews()
                val replyAttachmentsView = model.getReplyAttachmentsView(context)
                // The attachments view is detached from any earlier parent first, because a view
                // can have only one parent and addView would throw otherwise.
                Toolkit.deleteViewFromParent(replyAttachmentsView)
                mMainReplyAttachContainer.addView(replyAttachmentsView)
            } else {
                mMainReplyAttachContainer.visibility = View.GONE
            }

        } else {
            replyInfoOutsideView.visibility = View.GONE
        }

        // The text itself is not a touch target here, so taps fall through to the card's redirect.
        commentTextView.isFocusable = false
        commentTextView.isClickable = false

        // A blocked author wins over a hidden comment, which wins over normal text. An empty text
        // with neither flag hides the text view.
        if (model.isUserBlocked) {
            commentTextView.text = SpacesApp.s(R.string.comment_hidden)
            commentTextView.setTextColor(SpacesApp.c(R.color.channel))

        } else if (model.isHidden) {
            if (!TextUtils.isEmpty(model.hiddenBy)) {
                commentTextView.text = SpacesApp.s(R.string.comment_hidden_by_user, model.hiddenBy)

            } else {
                commentTextView.text = SpacesApp.s(R.string.comment_hidden)
            }
            commentTextView.setTextColor(SpacesApp.c(R.color.channel))

        } else if (!TextUtils.isEmpty(model.text)) {
            commentTextView.text = Toolkit.prepareTextForView(model.text, commentTextView)
            commentTextView.setTextColor(SpacesApp.c(R.color.comment_light_text))
        } else {
            commentTextView.visibility = View.GONE
        }

        // attachments is force-unwrapped, so the model must provide a list, even an empty one.
        val attachments = model.attachments!!
        if (attachments.size > 0) {
            mMainAttachContainer.visibility = View.VISIBLE
            mMainAttachContainer.removeAllViews()
            val attachmentsView = model.getAttachmentsView(context)
            Toolkit.deleteViewFromParent(attachmentsView)
            mMainAttachContainer.addView(attachmentsView)
        }
    }

    /**
     * Full list-item rendering. It sets the background and header, binds the reply, edit, hide,
     * delete and vote actions, fills the text and attachments, then builds the sub-comments area.
     */
    private fun renderListItem(model: CommentModel) {
        val commentView = this
        mModel = model

        // Blocked and hidden comments get a flat color on the whole row. Otherwise a pressable
        // background goes on standardWidget for sub-comments and on the row itself for top-level
        // comments.
        if (model.isUserBlocked) {
            background = ColorDrawable(SpacesApp.c(R.color.comment_light_back))
        } else if (model.isHidden) {
            background = ColorDrawable(SpacesApp.c(R.color.hidden_comment))
        } else {
            if (isSubComment) {
                standardWidget.background = SpacesApp.d(R.drawable.button_view_state)
            } else {
                background = SpacesApp.d(R.drawable.button_view_state)
            }
        }

        // System comments drop the author block and footer and center their text. The date is
        // appended to that text further down.
        if (model.isSystem) {
            mAuthorContainer.visibility = View.GONE
            mCommentFooter.visibility = View.GONE
            commentTextView.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        } else {
            mAuthorContainer.visibility = View.VISIBLE
            commentTextView.gravity = Gravity.LEFT
        }

        // The avatar is sized from the model's dimensions before the picture is loaded, and its
        // URL is force-unwrapped.
        if (model.authorAvatar != null) {
            avatarView.setWidth(Toolkit.dp(model.authorAvatar!!.width))
            avatarView.setHeight(Toolkit.dp(model.authorAvatar!!.height))
            SpacesApp.loadPictureInView(model.authorAvatar!!.URL!!, avatarView)
        }

        // The author view is rebuilt on each render, since the row may be rebound to another
        // model.
        mAuthorWidget.removeAllViews()
        mAuthorWidget.addView(model.author!!.display(context))

        // With a reply target, the header shows who is being answered, and the quoted text and
        // attachments go into the reply container.
        if (!TextUtils.isEmpty(model.replyUserName)) {
            replyInfoView.text = HtmlCompat.fromHtml(
                SpacesApp.s(if (model.userIsFemale()) R.string.reply_from_female else R.string.reply_from_male,
                    model.replyUserName), HtmlCompat.FROM_HTML_MODE_LEGACY)
            replyInfoView.visibility = View.VISIBLE

            if (!TextUtils.isEmpty(model.replyText)) {
                val replyTextView = mReplyText
                replyTextView.text = Toolkit.prepareTextForView(model.replyText!!, replyTextView)
                replyTextView.visibility = View.VISIBLE
            } else {
                mReplyText.visibility = View.GONE
            }

            // The tap toggles the quoted block only when there is quoted text or quoted
            // attachments. Otherwise no listener is set here.
            if (!TextUtils.isEmpty(model.replyText) || model.replyAttachments!!.isNotEmpty()) {
                replyInfoView.setOnClickListener {
                    if (commentView.mReplyTextContainer.visibility == View.VISIBLE) {
                        commentView.mReplyTextContainer.visibility = View.GONE
                    } else {
                        commentView.mReplyTextContainer.visibility = View.VISIBLE
                    }
                }
            }

            if (model.replyAttachments!!.size > 0) {
                mMainReplyAttachContainer.visibility = View.VISIBLE
                mMainReplyAttachContainer.removeAllViews()
                val replyAttachmentsView = model.getReplyAttachmentsView(getContext())
                Toolkit.deleteViewFromParent(replyAttachmentsView)
                mMainReplyAttachContainer.addView(replyAttachmentsView)
            } else {
                mMainReplyAttachContainer.visibility = View.GONE
            }

        } else {
            replyInfoView.visibility = View.GONE
        }

        // Toggle: the first tap moves the shared reply form into this row, and the next tap
        // removes it through resetForm. It stops when the controller or current activity is
        // missing or the form refuses canReply.
        replyView.setOnClickListener {
            val controller = mControllerRef.get()
            if (controller == null || SpacesApp.getInstance().currentActivity == null)
                return@setOnClickListener
            val formFragment = controller.adapter.formFragment
            // A null form fragment counts as "cannot reply" because of the != true comparison.
            if (formFragment?.canReply() != true)
                return@setOnClickListener

            synchronized(replyLOCK) {
                if (!haveReply) {
                    // The container is fetched from the adapter before the form is pointed at this
                    // row, since the adapter supplies the shared form's view.
                    val formContainerForAdd  = controller.adapter.getFormContainerForAdd(commentView)
                    // Inside nested lists the form targets a fragment, preferring the one this row
                    // lives in over the one it spawned. Top-level rows with no nested fragment
                    // target the row itself.
                    if (mParentSubFragmentRef.get() != null || mSubFragmentRef.get() != null) {
                        controller.adapter.formFragment?.setTempFragment(
                            if (mParentSubFragmentRef.get() != null)
                                mParentSubFragmentRef.get()
                            else
                                mSubFragmentRef.get()
                        )
                    } else {
                        controller.adapter.formFragment?.setTempView(commentView)
                    }

                    controller.adapter.formFragment?.setReply(model)
                    mFormContainer.removeAllViews()

                    mFormContainer.addView(formContainerForAdd )
                    (mFormContainer.layoutParams as RelativeLayout.LayoutParams).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        mFormContainer.layoutParams = this
                    }

                    (subCommentButton.layoutParams as RelativeLayout.LayoutParams).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                        addRule(RelativeLayout.BELOW, mFormContainer.id)
                        subCommentButton.layoutParams = this
                    }

                    haveReply = true

                } else {
                    resetForm()
                }
            }
        }

        // Editing is offered only for a saved comment (outerId not -1) written by the signed-in
        // user and younger than EDIT_LIMIT. For example, a comment created 500 s ago shows
        // "change", while one created 600 s ago falls through to the ban link or hides the button.
        if (model.outerId == -1 || model.author!!.outerId != SpacesApp.getInstance().user?.userId
            || Toolkit.currentSeconds() - model.ctimeUnix >= EDIT_LIMIT) {
            // For comments that cannot be edited, the same button turns into a ban link when the
            // model carries a block URL.
            if (model.blockUrl != null) {
                changeView.visibility = View.VISIBLE
                changeView.text = SpacesApp.s(R.string.ban)
                changeView.setOnClickListener { MainActivity.redirectOnClick(null, model.blockUrl!!) }

            } else {
                changeView.visibility = View.GONE
            }

        } else {
            changeView.visibility = View.VISIBLE
            changeView.text = SpacesApp.s(R.string.change)
            // Editing clears any open form in the adapter first, then loads this comment's text
            // into the shared form with the nested fragment as target.
            changeView.setOnClickListener {
                val controller = mControllerRef.get()
                if (controller == null || SpacesApp.getInstance().currentActivity == null)
                    return@setOnClickListener

                val formFragment = controller.adapter.formFragment
                if (formFragment?.canReply() != true)
                    return@setOnClickListener

                controller.adapter.resetOldForm()
                controller.adapter.formFragment?.setTempFragment(
                    if (mParentSubFragmentRef.get() != null)
                        mParentSubFragmentRef.get()
                    else
                        mSubFragmentRef.get()
                )
                controller.adapter.formFragment?.setMessage(model)
            }
        }

        // hideUrl takes precedence over revealUrl. Both call changeState with the outer id, using
        // true to hide and false to reveal.
        if (!TextUtils.isEmpty(model.hideUrl)) {
            hideView.visibility = View.VISIBLE
            hideView.setText(R.string.hide)
            hideView.setOnClickListener {
                val controller = mControllerRef.get()
                controller?.changeState(model.outerId, true)
            }

        } else if (!TextUtils.isEmpty(model.revealUrl)) {
            hideView.visibility = View.VISIBLE
            hideView.setText(R.string.reveal)
            hideView.setOnClickListener {
                val controller = mControllerRef.get()
                controller?.changeState(model.outerId, false)
            }

        } else {
            hideView.visibility = View.GONE
        }

        // Reapplies the removed state on rebind. A missing widget is only logged, and the body
        // stays hidden.
        if (removed) {
            standardWidget.visibility = View.GONE
            expandableWidget.visibility = View.GONE
            try {
                val removedWidget = getRemovedView(model, this)
                removedWidget.visibility = View.VISIBLE

            } catch (e: InflateException) {
                Log.e("ERROR", "error getting comment removed widget 2 $e")
            }
        }

        // Delete marks the model removed and suspends an open nested list at once. The removed
        // widget replaces the row only when the controller's callback runs on the UI thread.
        if (!TextUtils.isEmpty(model.deleteUrl)) {
            deleteView.visibility = View.VISIBLE
            deleteView.setText(R.string.delete)
            deleteView.setOnClickListener {
                val controller = mControllerRef.get()
                if (controller == null || SpacesApp.getInstance().currentActivity == null)
                    return@setOnClickListener

                // formFragment is force-unwrapped here, unlike in the reply and edit listeners.
                if (controller.adapter.formFragment!!.canReply()) {
                    model.isRemoved = true

                    if (isSubCommentsRevealed) {
                        mSubFragmentRef.get()?.controller?.isSuspended = true
                    }

                    controller.delete(model.deleteUrl!!, object : Command() {
                        override fun execute() {
                            SpacesApp.runUI {
                                standardWidget.visibility = View.GONE
                                expandableWidget.visibility = View.GONE
                                try {
                                    val removedWidget = getRemovedView(model, commentView)
                                    removedWidget.visibility = VISIBLE

                                } catch (e: InflateException) {
                                    Log.e("ERROR", "error getting comment removed widget 1 $e")
                                }

                                // An open reply form is torn down after removal so the shared form
                                // does not stay attached to a removed row.
                                removed = true
                                if (haveReply) {
                                    resetForm()
                                }
                            }
                        }
                    })
                }
            }

        } else {
            deleteView.visibility = View.GONE
        }

        dateView.text = model.date

        // Second text pass. This one also decides footer visibility and overrides the text set
        // earlier, using the same order of precedence: blocked, hidden, text, empty.
        if (model.isUserBlocked) {
            commentTextView.text = SpacesApp.s(R.string.comment_hidden)
            commentTextView.setTextColor(SpacesApp.c(R.color.channel))
            mCommentFooter.visibility = View.GONE

        } else if (model.isHidden) {
            // A hidden comment with text shows the original text, a newline, then the "hidden by"
            // line. Without text it shows only the generic hidden notice.
            var text: CharSequence = if (!TextUtils.isEmpty(model.text)) {
                HtmlCompat.fromHtml(SpacesApp.s(R.string.comment_hidden_by_user, model.hiddenBy),
                        HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                SpacesApp.s(R.string.comment_hidden)
            }

            if (!TextUtils.isEmpty(model.text)) {
                text = TextUtils.concat(Toolkit.prepareTextForView(model.text, commentTextView), "\n", text)
            }

            commentTextView.text = text
            commentTextView.setTextColor(SpacesApp.c(R.color.channel))
            mCommentFooter.visibility = View.VISIBLE

        } else if (!TextUtils.isEmpty(model.text)) {
            // System text is followed by the date in parentheses, since the author header that
            // normally shows the date is hidden.
            if (model.isSystem) {
                commentTextView.setTextColor(SpacesApp.c(R.color.channel))
                val text: CharSequence = Toolkit.prepareTextForView(model.text, commentTextView)
                commentTextView.text = TextUtils.concat(text, " (", model.date, ")")
            } else {
                val text: CharSequence = Toolkit.prepareTextForView(model.text, commentTextView)
                commentTextView.text = text
                mCommentFooter.visibility = View.VISIBLE
            }

        } else {
            commentTextView.visibility = View.GONE
            mCommentFooter.visibility = View.VISIBLE
        }

        val attachments = model.attachments!!
        if (attachments.size > 0) {
            mMainAttachContainer.visibility = View.VISIBLE
            mMainAttachContainer.removeAllViews()
            val attachmentsView = model.getAttachmentsView(context)
            Toolkit.deleteViewFromParent(attachmentsView)
            mMainAttachContainer.addView(attachmentsView)
        } else {
            mMainAttachContainer.visibility = View.GONE
        }

        // Counter text and color come from the model's current sum, and the same pair is refreshed
        // by every vote method below.
        counterView.text = model.votingCounter.toString()
        counterView.setTextColor(getCounterColor(model.votingCounter))

        // The tint is set only when liked. The neutral tint is restored by deleteLike and dislike.
        if (model.isLiked) {
            ImageViewCompat.setImageTintList(likeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_like))
        }

        // A tap on like either removes an existing like or adds one. The first command applies the
        // change locally and sets voteInProgress, the second applies the opposite change and
        // clears it, and the third only clears it.
        likeView.setOnClickListener {
            if (voteInProgress) {
                return@setOnClickListener
            }
            if (model.isLiked) {
                VoteController.delete(model.type, model.outerId, object : Command() {
                    override fun execute() {
                        voteInProgress = true
                        deleteLike(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        voteInProgress = false
                        like(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        voteInProgress = false
                    }
                })
            } else {
                VoteController.like(model.type, model.outerId, object : Command() {
                    override fun execute() {
                        voteInProgress = true
                        like(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        voteInProgress = false
                        deleteLike(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        voteInProgress = false
                    }
                })
            }
        }

        // Mirrors the like tint for a stored dislike.
        if (model.isDisliked) {
            ImageViewCompat.setImageTintList(dislikeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_dislike))
        }

        // Same three-command pattern as like, built around dislike and deleteDislike.
        dislikeView.setOnClickListener {
            if (voteInProgress) {
                return@setOnClickListener
            }
            if (model.isDisliked) {
                VoteController.delete(model.type, model.outerId, object : Command() {
                    override fun execute() {
                        voteInProgress = true
                        deleteDislike(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        voteInProgress = false
                        dislike(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        voteInProgress = false
                    }
                })
            } else {
                VoteController.dislike(model.type, model.outerId, object : Command() {
                    override fun execute() {
                        voteInProgress = true
                        dislike(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        voteInProgress = false
                        deleteDislike(model)
                    }
                }, object : Command() {
                    override fun execute() {
                        voteInProgress = false
                    }
                })
            }
        }

        // Any previous nested list is cleared. With expand text the replies stay collapsed behind
        // the button, and without it the first listed sub-comment is revealed at once and the
        // button is hidden.
        mSubCommentsContainer.removeAllViews()
        val subComments = model.subComments

        if (subComments != null) {
            if (!TextUtils.isEmpty(subComments.expandText)) {
                subCommentButton.setHtmlText(subComments.expandText)
                // This listener is replaced by revealSubComments with one that also switches to
                // the collapse text.
                subCommentButton.setOnClickListener {
                    if (commentView.isSubCommentsRevealed) {
                        commentView.subCommentButton.setHtmlText(subComments.expandText)
                        commentView.subCommentButton.setIcon(R.drawable.ic_arrow_down)
                        commentView.mSubCommentsContainer.removeAllViews()
                        commentView.isSubCommentsRevealed = false
                    } else {
                        commentView.revealSubComments(model, null)
                    }
                }
                subCommentButton.visibility = View.VISIBLE
            } else {
                // list is force-unwrapped, so sub-comments without expand text must carry a list.
                val list = subComments.list!!
                if (list.isNotEmpty()) {
                    revealSubComments(model, subComments.list!![0])
                    subCommentButton.visibility = View.GONE
                } else {
                    subCommentButton.visibility = View.GONE
                }
            }
        } else {
            subCommentButton.visibility = View.GONE
        }
    }

    /**
     * Shows a line after a counted dislike when the model has a complaint URL, and hides it
     * otherwise, so every vote method ends with the line matching the model.
     */
    private fun updateAfterDislike(model: CommentModel) {
        val commentView = this
        if (model.isDisliked && !TextUtils.isEmpty(model.complainUrl)) {
            // The span bounds come from length. For example, with a vote text of 12 characters,
            // length is 13 after the space, so characters 0 to 13 get the muted color and the rest
            // is the clickable complaint link.
            val builder = SpannableStringBuilder(SpacesApp.s(R.string.vote_counted)).append(" ")
            val length = builder.length
            builder.append(SpacesApp.s(R.string.complain))
            val text = SpannableString(builder)
            text.setSpan(ForegroundColorSpan(SpacesApp.c(R.color.channel)), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Type 54 asks for confirmation inline instead of opening the complaint URL.
                    if (model.type == 54) {
                        // A second tap while the question is open is ignored.
                        if (questionShowed) {
                            return
                        }
                        val questionView = ChoiceView(widget.context)
                        questionView.setQuestion(SpacesApp.s(R.string.diary_sure_complain))
                        questionView.setYesText(SpacesApp.s(R.string.complain))
                        // Sends the spam complaint, then removes the question and clears both
                        // flags so a later tap can ask again.
                        questionView.setYesAction {
                            ComplainController.spamComplain(model.type, model.outerId)
                            if (commentView.questionView != null) {
                                mFormContainer.removeView(commentView.questionView)
                                questionShowed = false
                                commentView.questionView = null
                            }
                        }
                        questionView.setNoText(SpacesApp.s(R.string.to_cancel))
                        questionView.setNoAction {
                            if (commentView.questionView != null) {
                                mFormContainer.removeView(commentView.questionView)
                                questionShowed = false
                                commentView.questionView = null
                            }
                        }
                        questionView.setBackground(SpacesApp.d(R.drawable.comment_form_in_list))
                        questionView.setPadding(0, Toolkit.dpToPx(5), 0, Toolkit.dpToPx(5))

                        commentView.questionView = questionView
                        // The question replaces the reply form in the same container, so an open
                        // form is reset first to keep haveReply consistent.
                        if (haveReply) {
                            resetForm()
                        }
                        mFormContainer.removeAllViews()
                        mFormContainer.addView(commentView.questionView)
                        questionShowed = true

                        (mFormContainer.layoutParams as RelativeLayout.LayoutParams).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        }

                        (subCommentButton.layoutParams as RelativeLayout.LayoutParams).apply {
                            addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                            addRule(RelativeLayout.BELOW, formId)
                        }

                    } else {
                        MainActivity.redirectOnClick(widget, model.complainUrl!!)
                    }
                }

                // The link keeps the link color without an underline.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = SpacesApp.c(R.color.link)
                }
            }, length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            mAfterDislikeView.text = text
            mAfterDislikeView.visibility = View.VISIBLE
        } else {
            mAfterDislikeView.visibility = View.GONE
        }
    }

    /**
     * The question currently shown in mFormContainer, or null.
     */
    var questionView: ChoiceView? = null
    /**
     * Guards against stacking a second complaint question.
     */
    var questionShowed = false
    /**
     * Update the sub-comments button text for the current revealed state
     *
     * @param expandText   text shown while sub-comments are collapsed
     * @param collapseText text shown while sub-comments are revealed
     */
    fun changeSubText(expandText: String?, collapseText: String?) {
        // An empty text for the current state hides the button instead of leaving stale text.
        if (isSubCommentsRevealed) {
            if (!TextUtils.isEmpty(collapseText)) {
                subCommentButton.setHtmlText(collapseText)
                subCommentButton.visibility = VISIBLE
            } else {
                subCommentButton.visibility = GONE
            }

        } else {
            if (!TextUtils.isEmpty(expandText)) {
                subCommentButton.setHtmlText(expandText)
                subCommentButton.visibility = VISIBLE
            } else {
                subCommentButton.visibility = GONE
            }
        }
    }

    /**
     * Clears the vote on the model, un-tints the dislike icon, refreshes the counter and then the
     * complaint line.
     */
    fun deleteDislike(model: CommentModel) {
        model.deleteVote()
        ImageViewCompat.setImageTintList(dislikeView,
            AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
        val votingCounter = model.votingCounter
        counterView.text = votingCounter.toString()
        counterView.setTextColor(getCounterColor(votingCounter))

        updateAfterDislike(model)
    }

    /**
     * Like deleteDislike but for the like icon. It leaves the complaint line as it is.
     */
    fun deleteLike(model: CommentModel) {
        model.deleteVote()
        ImageViewCompat.setImageTintList(likeView,
            AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
        val votingCounter = model.votingCounter
        counterView.text = votingCounter.toString()
        counterView.setTextColor(getCounterColor(votingCounter))
    }

    /**
     * Switching from like to dislike un-tints the like icon before the model changes, because
     * isLiked must be read while still true.
     */
    fun dislike(model: CommentModel) {
        if (model.isLiked)
            ImageViewCompat.setImageTintList(likeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
        model.dislike()
        ImageViewCompat.setImageTintList(dislikeView,
            AppCompatResources.getColorStateList(SpacesApp.getInstance(),
                R.color.action_bar_dislike))
        val votingCounter = model.votingCounter
        counterView.text = votingCounter.toString()
        counterView.setTextColor(getCounterColor(votingCounter))

        updateAfterDislike(model)
    }

    /**
     * Same order as dislike: the old dislike tint is cleared before the model is updated, then the
     * complaint line is recomputed.
     */
    fun like(model: CommentModel) {
        if (model.isDisliked)
            ImageViewCompat.setImageTintList(dislikeView,
                AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar))
        model.like()
        ImageViewCompat.setImageTintList(likeView,
            AppCompatResources.getColorStateList(SpacesApp.getInstance(), R.color.action_bar_like))
        val votingCounter = model.votingCounter
        counterView.text = votingCounter.toString()
        counterView.setTextColor(getCounterColor(votingCounter))

        updateAfterDislike(model)
    }

    /**
     * Reset comment delete\reply form in comment list
     */
    fun resetForm() {
        // Empties the container first, then tells the shared form to drop its reply target and
        // reset its state. It finally puts the sub-comment button back at the parent top and
        // clears its BELOW rule.
        mFormContainer.removeAllViews()
        val controller = mControllerRef.get()

        if (controller != null) {
            controller.adapter.formFragment?.deleteReply()
            controller.adapter.formFragment?.onSentMessage()
        }
        haveReply = false

        (subCommentButton.layoutParams as RelativeLayout.LayoutParams).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
        }

        (subCommentButton.layoutParams as RelativeLayout.LayoutParams).apply {
            addRule(RelativeLayout.BELOW, 0)
        }
    }

    /**
     * Show sub-comment's list
     * @param beginModel show from concrete comment
     */
    fun revealSubComments(modelVal: CommentModel?, beginModel: CommentModel?) {
        // Shows this comment's replies in a nested CommentsFragment. When beginModel is given, it
        // is passed so the nested list can start from that comment. It stops silently without an
        // activity, a controller or sub-comments.
        val currentModel = modelVal ?: mModel

        val commentView = this
        val activity = SpacesApp.getInstance().currentActivity
        val controller = mControllerRef.get()

        if (activity == null || controller == null)
            return

        // A null modelVal with no earlier renderListItem call throws here.
        val model = currentModel!!
        if (model.subComments == null)
            return
        subCommentButton.setHtmlText(model.subComments!!.collapseText)
        subCommentButton.setIcon(R.drawable.ic_arrow_up)

        // Replaces the tap handler so the next tap collapses the list, and the tap after that
        // reveals it again.
        subCommentButton.setOnClickListener {
            if (commentView.isSubCommentsRevealed) {
                commentView.subCommentButton.setHtmlText(model.subComments!!.expandText)
                commentView.subCommentButton.setIcon(R.drawable.ic_arrow_down)
                commentView.mSubCommentsContainer.removeAllViews()
                commentView.isSubCommentsRevealed = false
            } else {
                commentView.revealSubComments(model, null)
            }
        }

        mSubCommentsContainer.removeAllViews()

        // Arguments for the nested list: the object id and URL are copied from the controller's
        // init parameters, and the comment's own outer id becomes the root.
        val params = Bundle()
        params.putInt("type", model.type)
        // initParam must be a CommentsController.InitParam, or the cast throws.
        params.putInt("id", (controller.initParam!! as CommentsController.InitParam).objectId)
        params.putInt("root_id", model.outerId)
        params.putInt("list_type", 2)
        params.putInt("header_type", 3)
        params.putString("url", (controller.initParam!! as CommentsController.InitParam).url)
        params.apply {
            if (beginModel != null) {
                putParcelable("comment", beginModel)
            }
        }

        val newFragment = CommentsFragment()
        newFragment.arguments = params

        // The nested fragment is linked to this row's controller before it is committed.
        newFragment.setRootController(controller)
        // Nothing is shown when the parent fragment reference is empty. The tag includes the
        // generated container id so each row's fragment can be told apart.
        mParentFragmentRef.get()?.childFragmentManager?.beginTransaction()
            ?.replace(subCommentsId, newFragment,
                "sub_comments$subCommentsId")?.commit()
        // The reference and the revealed flag are updated even when no transaction was committed.
        mSubFragmentRef = WeakReference(newFragment)
        isSubCommentsRevealed = true
    }

    fun setController(controller: CommentsController?) {
        mControllerRef = WeakReference(controller)
    }

    fun setModel(model: CommentModel) {
        setModel(model, null)
    }

    /**
     * Stores the parent fragment before rendering, because rendering may reveal sub-comments at
     * once through its child fragment manager.
     */
    fun setModel(model: CommentModel, parentFragment: CommentsFragment?) {
        mParentFragmentRef = WeakReference(parentFragment)
        if (model.isLight) {
            renderLight(model)
        } else {
            renderListItem(model)
        }
    }

    /**
     * Marks the nested fragment this row lives in. Reply and edit prefer it as the form target.
     */
    fun setSubFragment(subFragment: CommentsFragment?) {
        mParentSubFragmentRef = WeakReference(subFragment)
    }

    /**
     * Must run before setModel, since rendering reads isSubComment. It indents the standard widget
     * by 40dp.
     */
    fun subComment() {
        isSubComment = true
        val standardWidget = standardWidget
        val params = standardWidget.layoutParams as RelativeLayout.LayoutParams
        params.leftMargin = Toolkit.dpToPx(40)
        standardWidget.layoutParams = params
    }

    init {
        // Attaches the layout to this view, so every findViewById below searches that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.comment_view, this, true)
        mAll = findViewById(R.id.all)
        mAuthorContainer = findViewById(R.id.author_container)
        dateView = findViewById(R.id.date)
        dateView.isClickable = false
        dateView.isLongClickable = false
        avatarView = findViewById(R.id.author_avatar)

        commentTextView = findViewById(R.id.comment_text)
        // Links in the text are handled by ClickableMovementMethod, while the view itself is
        // neither clickable nor long-clickable.
        commentTextView.movementMethod = ClickableMovementMethod.getInstance()
        commentTextView.isClickable = false
        commentTextView.isLongClickable = false

        replyView = findViewById(R.id.reply_button)
        changeView = findViewById(R.id.change)
        hideView = findViewById(R.id.hide)
        deleteView = findViewById(R.id.delete)
        replyInfoView = findViewById(R.id.reply_info)
        replyInfoOutsideView = findViewById(R.id.reply_info_outside)
        counterView = findViewById(R.id.comment_like_count)
        likeView = findViewById(R.id.comment_vote_up)
        dislikeView = findViewById(R.id.comment_vote_down)
        mCommentFooter = findViewById(R.id.comment_footer)
        mReplyTextContainer = findViewById(R.id.reply_text_container)
        mReplyText = findViewById(R.id.reply_text)
        mMainAttachContainer = findViewById(R.id.comment_attach_container)
        mMainReplyAttachContainer = findViewById(R.id.comment_reply_attach_container)
        mFormContainer = findViewById(R.id.form_container)

        // Fresh ids make this row's form and sub-comment containers unique among other rows for
        // BELOW rules and fragment transactions.
        formId = ViewCompat.generateViewId()
        mFormContainer.id = formId
        mSubCommentsContainer = findViewById(R.id.sub_comments_container)

        subCommentsId = ViewCompat.generateViewId()
        mSubCommentsContainer.id = subCommentsId
        mAuthorWidget = findViewById(R.id.author_widget)
        mAfterDislikeView = findViewById(R.id.after_dislike)
        // LinkMovementMethod makes the complaint ClickableSpan in this view respond to taps.
        mAfterDislikeView.movementMethod = LinkMovementMethod.getInstance()
        standardWidget = findViewById(R.id.standard_widget)
        expandableWidget = findViewById(R.id.expandable_widget)
        subCommentButton = findViewById(R.id.sub_comment_button)
        subCommentButton.setTextColor(R.color.button_view)
        subCommentButton.makeThin()
    }

    companion object {
        /**
         * Edit window in seconds, compared with the comment's age computed from ctimeUnix.
         */
        private const val EDIT_LIMIT = 600 // sec
    }
}
