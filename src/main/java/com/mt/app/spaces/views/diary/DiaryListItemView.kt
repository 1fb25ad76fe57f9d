/*
 * Shows one diary record as a reusable list row. The layout is inflated once, its child views are
 * cached in fields, and setModel binds a DiaryListItemModel into them each time the row is reused.
 * Binding does one of two things. It can swap the whole layout for a block notice and stop there.
 * Otherwise it restores the layout and fills the header, author, subject, attachments, share
 * preview, counters and action buttons, hiding or clearing what the previous record left. Vote
 * clicks hand three Command callbacks to VoteController, and the results are repainted through
 * onLike, onDislike, onDeleteLike and onDeleteDislike. The comments button opens CommentsFragment
 * and its text area in containers whose ids are generated per row.
 */
package com.mt.app.spaces.views.diary

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.VoteController
import com.mt.app.spaces.fragments.CommentsFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.models.author.AuthorUserModel
import com.mt.app.spaces.models.diary.DiaryListItemModel
import com.mt.app.spaces.views.base.ActiveAttachView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import com.mt.app.spaces.views.layouts.ShareLayout

import java.io.IOException
import java.lang.ref.WeakReference

import pl.droidsonroids.gif.GifDrawable

/**
 * Property initializers and init blocks run in source order. The first init inflates the layout,
 * the fields then look up its children, and the last init renames the comment containers, so that
 * last block has to stay after the fields it reads.
 */
class DiaryListItemView(context: Context) : LinearLayout(context) {
    // The layout has to be inflated before the views below are looked up
    init {
        LayoutInflater.from(getContext())
            .inflate(R.layout.diary_list_item, this, true)
    }

    private
    /**
     * Root of the inflated content. setModel detaches it for blocked records and re-adds it later,
     * and share previews are inserted into it next to the subject view.
     */
    val mAll: LinearLayout = findViewById(R.id.all)
    private
    /**
     * Besides showing the subject text, this view reports the attachments it found, and
     * showContent stores them on the model.
     */
    val mSubjectView: ActiveAttachView = findViewById<ActiveAttachView>(R.id.diary_subject).apply {
        setCustomAttachBackground(R.drawable.message_reply_background)
    }
    private
    val mHeaderView: UpdateDrawableTextView = findViewById(R.id.diary_header)
    private
    val mAuthorWidget: LinearLayout = findViewById(R.id.author_widget)
    private
    val mAdultView: RoundCountView = findViewById(R.id.adult)
    private
    val mMainAttachContainer: LinearLayout = findViewById(R.id.diary_attach_container)
    private
    val mElseAttachContainer: LinearLayout = findViewById(R.id.diary_else_attach_container)
    internal
    val mExpandView: TextView = findViewById(R.id.expand)
    private
    val mChannelView: TextView = findViewById(R.id.diary_channel_name)
    private
    val mViewsView: TextView = findViewById(R.id.diary_views)
    private
    val mBookmarkButton: ButtonView = findViewById<ButtonView>(R.id.add_bookmark).apply {
        setTextColor(R.color.action_bar)
        setBackground(R.drawable.action_bar_button_view_state)
    }
    private
    val mSharedButton: ButtonView = findViewById<ButtonView>(R.id.shared).apply {
        setTextColor(R.color.action_bar)
        setBackground(R.drawable.action_bar_button_view_state)
    }
    private
    val mVoteUpButton: ButtonView = findViewById<ButtonView>(R.id.vote_up).apply {
        setBackground(R.drawable.action_bar_button_view_state)
    }
    private
    val mVoteDownButton: ButtonView = findViewById<ButtonView>(R.id.vote_down).apply {
        setBackground(R.drawable.action_bar_button_view_state_last)
    }
    private
    val mCommentsButton: ButtonView = findViewById<ButtonView>(R.id.comments).apply {
        setTextColor(R.color.action_bar)
    }

    private
    /**
     * Generated in the last init and given to the comments container, so CommentsFragment replaces
     * into this row's container only.
     */
    val mContainerId: Int
    private
    /**
     * Generated the same way for the comment form container that receives the text area fragment.
     */
    val mFormContainerId: Int
    private
    val mCommentFormContainer: FrameLayout
    private
    /**
     * Held weakly so the row does not keep the fragment alive. While it is empty or cleared,
     * comments fall back to the activity's fragment manager.
     */
    var mParentFragmentRef: WeakReference<Fragment?> = WeakReference(null)

    internal
    /**
     * Vote clicks are ignored while this is true. The first callback given to VoteController sets
     * it, and the second and third clear it.
     */
    var voteInProgress = false

    /**
     * Repaints both counters after a like. With likes 5 and dislikes 0, the up button shows "5" in
     * the like colour and the down button is blank in the plain colour. The up count is written
     * even when it is zero.
     */
    fun onLike(model: DiaryListItemModel) {
        mVoteUpButton.text = model.likes.toString()
        mVoteUpButton.setTextColor(R.color.action_bar_like)
        mVoteDownButton.text = if (model.dislikes > 0) model.dislikes.toString() else ""
        mVoteDownButton.setTextColor(R.color.action_bar)
    }

    /**
     * Mirror of onLike: the down button shows its count in the dislike colour, and the up button
     * goes blank at zero in the plain colour.
     */
    fun onDislike(model: DiaryListItemModel) {
        mVoteDownButton.text = model.dislikes.toString()
        mVoteDownButton.setTextColor(R.color.action_bar_dislike)
        mVoteUpButton.text = if (model.likes > 0) model.likes.toString() else ""
        mVoteUpButton.setTextColor(R.color.action_bar)
    }

    /**
     * Touches only the up button: blank at zero, plain colour.
     */
    fun onDeleteLike(model: DiaryListItemModel) {
        mVoteUpButton.text = if (model.likes > 0) model.likes.toString() else ""
        mVoteUpButton.setTextColor(R.color.action_bar)
    }

    fun onDeleteDislike(model: DiaryListItemModel) {
        mVoteDownButton.text = if (model.dislikes > 0) model.dislikes.toString() else ""
        mVoteDownButton.setTextColor(R.color.action_bar)
    }

    internal
    /**
     * Renders the parts that change when a record is expanded: subject, main attachments and other
     * attachments. setModel calls it once, and the expand callback calls it again.
     */
    fun showContent(context: Context, model: DiaryListItemModel) {
        if (!TextUtils.isEmpty(model.subject)) {
            mSubjectView.setText(model.subject!!)
            // The model keeps whatever attachments the subject view reports after setText,
            // replacing any earlier list.
            model.activeAttaches =
                mSubjectView.getAttachments()
            mSubjectView.visibility = View.VISIBLE
        }
        else {
            mSubjectView.visibility = View.GONE
        }

        model.onShowContent()

        // The !! throws if the model has no list. Clearing the container first means a second pass
        // after expansion replaces the wrapper instead of stacking another one.
        if (model.getMainAttaches()!!.size > 0) {
            mMainAttachContainer.visibility = View.VISIBLE
            mMainAttachContainer.removeAllViews()

            val attachmentsWrapper = AttachmentsWrapper(context)
            attachmentsWrapper.setList(
                model.getMainAttaches(), arrayListOf()
            )
            // Main attachments span the full width. The other attachments below use wrap_content
            // width.
            attachmentsWrapper.layoutParams =
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            mMainAttachContainer.addView(attachmentsWrapper)
        }
        else {
            mMainAttachContainer.visibility = View.GONE
        }

        if (model.getElseAttaches()!!.size > 0) {
            mElseAttachContainer.visibility = View.VISIBLE
            mElseAttachContainer.removeAllViews()

            val attachmentsWrapper = AttachmentsWrapper(context)
            attachmentsWrapper.setList(
                model.getElseAttaches(), arrayListOf()
            )
            attachmentsWrapper.layoutParams =
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            mElseAttachContainer.addView(attachmentsWrapper)
        }
        else {
            mElseAttachContainer.visibility = View.GONE
        }
    }

    /**
     * Without a parent fragment, the comments open through the current activity's
     * supportFragmentManager.
     */
    fun setModel(model: DiaryListItemModel) {
        setModel(
            model, null
        )
    }

    /**
     * Rebinds every cached view from the model. Handlers are reassigned each time, so they capture
     * this model and not a previous one.
     */
    fun setModel(
        model: DiaryListItemModel,
        parentFragment: Fragment?
    ) {
        // Replaced on every bind, including blocked records, so an old fragment is not reused for
        // a new record.
        mParentFragmentRef =
            WeakReference(parentFragment)

        if (model.blockInfo != null) {
            // This removes the whole inflated layout, so the cached child views are detached until
            // a record that is not blocked puts it back. The return skips all other binding.
            removeAllViews()

            // Margins are 4dp left, right and bottom, with none on top. The user-block notice
            // below uses the same margins.
            val layoutParams =
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(
                Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4), Toolkit.dpToPx(4)
            )

            addView(
                model.blockInfo!!.display(context),
                layoutParams
            )
            return
        }

        // Same notice layout as above, but the text is a fixed string in warning colours with 4dp
        // padding on all sides.
        if (model.isUserBlockInfo) {
            removeAllViews()

            val t = TextView(context)
            val background = SpacesApp.c(R.color.warn_background)
            t.background = ColorDrawable(background)
            t.setText(R.string.record_author_blocked)
            t.setTextColor(SpacesApp.c(R.color.warn_text))
            t.setPadding(
                Toolkit.dpToPx(4), Toolkit.dpToPx(4), Toolkit.dpToPx(4), Toolkit.dpToPx(4)
            )

            val layoutParams =
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(
                Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4), Toolkit.dpToPx(4)
            )

            addView(t, layoutParams)
            return
        }

        // A row that showed a block notice gets its inflated layout back.
        if (mAll.parent == null) {
            removeAllViews()
            addView(mAll)
        }

        // The author widget is rebuilt only for a user author that is not out-authored. In any
        // other case it is not touched here.
        if (model.author is AuthorUserModel && !model.isOutAuthored
        ) {
            (model.author as AuthorUserModel).setCommName(model.commName)
            mAuthorWidget.removeAllViews()
            mAuthorWidget.addView(model.author!!.display(context))
        }

        if (model.isAdult) {
            mAdultView.visibility = View.VISIBLE
        }
        else {
            mAdultView.visibility = View.GONE
        }

        // The header text goes through Toolkit.prepareTextForView with the target view. A tap
        // opens the model's URL through MainActivity.redirectOnClick.
        if (!TextUtils.isEmpty(model.header)) {
            val text =
                Toolkit.prepareTextForView(model.header!!, mHeaderView)
            mHeaderView.setText(text)
            mHeaderView.setOnClickListener(OnClickListener { v ->
                MainActivity.redirectOnClick(
                    v, model.getURL()
                )
            })
            mHeaderView.setVisibility(VISIBLE)
        }
        else {
            mHeaderView.setVisibility(GONE)
        }

        mSubjectView.setExternalPlaylist(true)
        showContent(context, model)

        // The expand link is shown only when more text exists and the record is not yet expanded.
        if (model.haveMoreText() && !model.expanded) {
            mExpandView.visibility = VISIBLE
            // Captured so the anonymous Command, whose own this is different, can reach the row's
            // fields.
            val view = this
            // A tap first shows a spinner GIF from the app assets as the link's left drawable. A
            // failure to load it is only logged, and the expansion still starts.
            mExpandView.setOnClickListener(OnClickListener { v: View? ->
                try {
                    (v as TextView).setCompoundDrawablesWithIntrinsicBounds(
                        GifDrawable(
                            SpacesApp.instance.assets,
                            "spinner2.gif"
                        ), null, null, null
                    )
                }
                catch (e: IOException) {
                    Log.e(
                        "ERROR",
                        "" + e
                    )
                }
                model.expand(object : Command() {
                    override fun execute() {
                        // The view changes go through SpacesApp.runUI so that they run on the UI
                        // thread, whatever thread calls execute. They hide the link and re-render
                        // the content.
                        SpacesApp.runUI {
                            view.mExpandView.setVisibility(
                                GONE
                            )
                            view.showContent(
                                view.context,
                                model
                            )
                        }
                    }
                })
            })
        }
        else {
            mExpandView.visibility = GONE
        }

        // A share preview of an earlier model sits right after the subject view; it goes first.
        (mAll.getChildAt(mAll.indexOfChild(mSubjectView) + 1) as? ShareLayout)?.let { mAll.removeView(it) }
        if (model.isShare) {
            val share: View = ShareLayout(
                context, model.shareModel
            )

            val layoutParams =
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(
                Toolkit.dpToPx(4), 0, Toolkit.dpToPx(4), 0
            )

            share.setLayoutParams(layoutParams)
            // Inserted directly after the subject view, which is the slot the removal line above
            // checks. If the subject is child 2, the preview becomes child 3.
            mAll.addView(share, mAll.indexOfChild(mSubjectView) + 1)
        }

        if (!TextUtils.isEmpty(model.channelName)) {
            // The channel name is shown after Toolkit.processText and hidden when empty.
            mChannelView.text =
                Toolkit.processText(model.channelName)
            mChannelView.visibility = VISIBLE
        }
        else {
            mChannelView.visibility = GONE
        }

        mViewsView.text = model.views.toString()
        // The screen reader gets a formatted phrase with the count instead of the bare number.
        mViewsView.contentDescription =
            SpacesApp.s(
                R.string.views_is, model.views
            )

        // bookmarksUrl is read with !! when the button is tapped, so a null URL throws at that
        // moment, not while binding.
        mBookmarkButton.setOnClickListener(OnClickListener { v ->
            MainActivity.redirectOnClick(
                v, model.bookmarksUrl!!
            )
        })

        // A count of zero is blank, also when the row showed another record before.
        mSharedButton.text = if (model.shares > 0) model.shares.toString() else ""

        // Every occurrence of Const.host in the share URL is replaced with the current site domain
        // before the system share starts. Both values are read with !!.
        mSharedButton.setOnClickListener(OnClickListener {
            ShareFragment.startSystemShare(
                model.type,
                model.outerId,
                model.urlForShare!!.replace(Const.host, InfoModel.instance.siteDomain!!)
            )
        })

        if (model.wasShared) {
            mSharedButton.setTextColor(R.color.action_bar_like)
        }
        else {
            mSharedButton.setTextColor(R.color.action_bar)
        }

        // The colours are set from the model's state on every bind, so a reused row does not keep
        // the previous record's highlight.
        if (model.liked()) {
            mVoteUpButton.setTextColor(R.color.action_bar_like)
        }
        else {
            mVoteUpButton.setTextColor(R.color.action_bar)
        }

        mVoteUpButton.text = if (model.likes > 0) model.likes.toString() else ""

        val view = this
        // A tap on an already liked record removes the like; otherwise it adds one.
        mVoteUpButton.setOnClickListener(OnClickListener { v: View? ->
            if (voteInProgress) {
                return@OnClickListener
            }

            if (model.liked()) {
                VoteController.delete(
                    model.type,
                    model.outerId, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                true
                            model.deleteLike()
                            onDeleteLike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                false
                            model.like()
                            onLike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                false
                        }
                    })
            }
            else {
                VoteController.like(
                    model.type,
                    model.outerId, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                true
                            model.like()
                            onLike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                false
                            model.deleteLike()
                            onDeleteLike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                false
                        }
                    })
            }
        })

        if (model.disliked()) {
            mVoteDownButton.setTextColor(
                R.color.action_bar_dislike
            )
        }
        else {
            mVoteDownButton.setTextColor(R.color.action_bar)
        }

        mVoteDownButton.text = if (model.dislikes > 0) model.dislikes.toString() else ""

        // Mirror of the up button for dislikes. A tap either deletes an existing dislike or adds
        // one, using the same three callbacks.
        mVoteDownButton.setOnClickListener(OnClickListener { v: View? ->
            if (voteInProgress) {
                return@OnClickListener
            }

            if (model.disliked()) {
                VoteController.delete(
                    model.type,
                    model.outerId, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                true
                            model.deleteDislike()
                            onDeleteDislike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                false
                            model.dislike()
                            onDislike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                false
                        }
                    })
            }
            else {
                VoteController.dislike(
                    model.type,
                    model.outerId, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                true
                            model.dislike()
                            onDislike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                false
                            model.deleteDislike()
                            onDeleteDislike(model)
                        }
                    }, object : Command() {
                        override fun execute() {
                            view.voteInProgress =
                                false
                        }
                    })
            }
        })

        // A positive count shows the model's prepared commentsString. Zero shows the invitation
        // string instead.
        if (model.comments > 0) {
            mCommentsButton.text = model.commentsString
        }
        else {
            mCommentsButton.text = SpacesApp.s(R.string.comment_this)
        }
        // Opening the comments hides the button, so it is shown again for each model.
        mCommentsButton.visibility = VISIBLE

        // The button hides itself before the fragments are added. If currentActivity is null,
        // nothing opens and the button stays hidden until the next bind.
        mCommentsButton.setOnClickListener(OnClickListener { v: View? ->
            SpacesApp.runUI {
                view.mCommentsButton.setVisibility(GONE)

                val args = Bundle()
                args.putInt("type", model.type)
                args.putInt("id", model.outerId)

                val currentActivity =
                    SpacesApp.instance.currentActivity
                if (currentActivity != null) {
                    val commentsFragment = CommentsFragment()
                    commentsFragment.setArguments(args)

                    val commentTextareaFragment =
                        CommentsFragment.CommentTextareaFragment()

                    // The parent fragment's child manager is used while the weak reference still
                    // holds the fragment. Otherwise the activity's manager is used.
                    var fragmentManager =
                        view.mParentFragmentRef.get()?.childFragmentManager
                    if (fragmentManager == null) {
                        fragmentManager = currentActivity.supportFragmentManager
                    }

                    // The tag contains the generated id, for example "comment_form42" for id 42,
                    // so each row's form fragment has its own tag.
                    fragmentManager.beginTransaction()
                        .add(
                            view.mFormContainerId,
                            commentTextareaFragment,
                            "comment_form" + view.mFormContainerId
                        )
                        .commit()

                    // The manager is looked up again with the same fallback before the second
                    // transaction.
                    fragmentManager = view.mParentFragmentRef.get()?.childFragmentManager
                    if (fragmentManager == null) {
                        fragmentManager = currentActivity.supportFragmentManager
                    }

                    // replace, not add, so opening comments again swaps out any CommentsFragment
                    // already in this row's container.
                    fragmentManager.beginTransaction()
                        .replace(
                            view.mContainerId,
                            commentsFragment,
                            "comments" + view.mContainerId
                        )
                        .commit()
                    // Links the comments fragment to the form container and text area fragment
                    // added above.
                    commentsFragment.setFormContainer(
                        view.mCommentFormContainer,
                        commentTextareaFragment
                    )
                }
            }
        })
    }

    /**
     * The layout's fixed container ids would repeat in every row, so each row gets unique ones,
     * and fragment transactions find only this row's containers.
     */
    init {
        mContainerId = ViewCompat.generateViewId()
        // The comments container is looked up inside mAll, whose reference is cached before its id
        // is changed.
        mAll.findViewById<View>(R.id.comments_container)
            .id = this.mContainerId

        mFormContainerId = ViewCompat.generateViewId()
        mCommentFormContainer = findViewById(R.id.form_container)
        mCommentFormContainer.id = mFormContainerId
    }
}
