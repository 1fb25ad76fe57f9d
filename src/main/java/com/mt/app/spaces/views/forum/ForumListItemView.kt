/*
 * Renders one forum topic as a list row: author, header, subject text, two attachment groups, and
 * bookmark, share, like, dislike and comments buttons. setModel binds a model to every view and
 * installs click handlers that capture that model. The vote handlers call VoteController with
 * three Command callbacks, which update the model and then call the on* methods to repaint counts
 * and colors from it. A voteInProgress flag shared by both vote buttons drops taps while it is
 * set. Opening comments adds two fragments into containers whose ids are generated per row, hosted
 * by the parent fragment when one was given, otherwise by the activity.
 */
package com.mt.app.spaces.views.forum

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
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
import com.mt.app.spaces.models.forum.ForumListItemModel
import com.mt.app.spaces.views.base.ActiveAttachView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.containers.AttachmentsWrapper
import java.lang.ref.WeakReference

class ForumListItemView(context: Context) : LinearLayout(context) {
	/**
	 * Shared by both vote buttons. It is set by the first Command passed to VoteController and
	 * cleared only by the second or third; while it is true, taps on either vote button return at
	 * once.
	 */
	private var voteInProgress: Boolean = false
    private val mAuthorWidget: LinearLayout
    private val mHeaderView: TextView
    private val mSubjectView: ActiveAttachView
    private val mMainAttachContainer: LinearLayout
    private val mElseAttachContainer: LinearLayout
    private val mBookmarkButton: ButtonView
    private val mSharedButton: ButtonView
    private val mVoteUpButton: ButtonView
    private val mVoteDownButton: ButtonView
    private val mCommentsButton: ButtonView
    private val mContainerId: Int
    private val mFormContainerId: Int
    private val mCommentFormContainer: FrameLayout

	/**
	 * A weak reference does not keep the fragment reachable; when it holds null, comment fragments
	 * go to the current activity's supportFragmentManager instead.
	 */
	private var mParentFragmentRef: WeakReference<Fragment?>

    init {
        LayoutInflater.from(context).inflate(R.layout.forum_topic_list_item, this, true)
        mAuthorWidget = findViewById(R.id.author_widget)
        mHeaderView = findViewById(R.id.forum_header)
        mSubjectView = findViewById(R.id.forum_subject)
        mMainAttachContainer = findViewById(R.id.forum_attach_container)
        mElseAttachContainer = findViewById(R.id.forum_else_attach_container)
        mBookmarkButton = findViewById<ButtonView>(R.id.add_bookmark).apply {
            setTextColor(R.color.action_bar)
            setBackground(R.drawable.action_bar_button_view_state)
        }
        mSharedButton = findViewById<ButtonView>(R.id.shared).apply {
            setTextColor(R.color.action_bar)
            setBackground(R.drawable.action_bar_button_view_state)
        }
        mVoteUpButton = findViewById<ButtonView>(R.id.vote_up).apply {
            setBackground(R.drawable.action_bar_button_view_state)
        }
        mVoteDownButton = findViewById<ButtonView>(R.id.vote_down).apply {
            setBackground(R.drawable.action_bar_button_view_state_last)
        }
        mCommentsButton = findViewById(R.id.comments)
        mCommentsButton.setTextColor(R.color.action_bar)
        // Every inflated row has the same layout ids, and a fragment transaction finds its
        // container by id. Generated unique ids let each row's transactions reach its own
        // containers, and the tags built from them keep the rows' fragments apart.
        mContainerId = ViewCompat.generateViewId()
        findViewById<View>(R.id.comments_container).id = mContainerId
        mFormContainerId = ViewCompat.generateViewId()
        mCommentFormContainer = findViewById(R.id.form_container)
        mCommentFormContainer.id = mFormContainerId
        // Starts empty, so comments use the activity's manager until setModel supplies a fragment.
        mParentFragmentRef = WeakReference(null)
    }

	/**
	 * Binds with no parent fragment, so comment fragments are hosted by the activity.
	 */
	fun setModel(model: ForumListItemModel) {
		setModel(model, null)
	}

	/**
	 * A row can be bound to a new model, so each section sets visibility both ways and clears its
	 * container before adding views. The listeners set here replace earlier ones and capture this
	 * model.
	 */
	fun setModel(model: ForumListItemModel, parentFragment: Fragment?) {
		mParentFragmentRef = WeakReference(parentFragment)
		// Cleared first so a rebound row does not keep the previous author; only an
		// AuthorUserModel author gets a widget, and any other leaves the slot empty.
		mAuthorWidget.removeAllViews()
		if (model.author is AuthorUserModel) {
			mAuthorWidget.addView(model.author!!.display(context))
		}
		if (!TextUtils.isEmpty(model.header)) {
			mHeaderView.text = Toolkit.processText(model.header)
			mHeaderView.setOnClickListener { v -> MainActivity.redirectOnClick(v, model.url!!) }
			mHeaderView.visibility = VISIBLE
		} else {
			mHeaderView.visibility = GONE
		}
		mSubjectView.setExternalPlaylist(true)
		if (!TextUtils.isEmpty(model.subject)) {
			mSubjectView.setText(model.subject!!)
			mSubjectView.visibility = VISIBLE
			// The attachments parsed from the subject are stored on the model before onShowContent
			// runs. With an empty subject, activeAttaches keeps its earlier value.
			model.activeAttaches = mSubjectView.getAttachments()
		} else {
			mSubjectView.visibility = GONE
		}

		model.onShowContent()

		// getMainAttaches is asserted non-null. Main attachments fill the row width, while the
		// second group below uses wrap_content width.
		if (model.getMainAttaches()!!.isNotEmpty()) {
			mMainAttachContainer.visibility = VISIBLE
			mMainAttachContainer.removeAllViews()
			val mainAttachmentsWrapper = AttachmentsWrapper(context)
			mainAttachmentsWrapper.setList(model.getMainAttaches(), ArrayList())
			mainAttachmentsWrapper.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
			mMainAttachContainer.addView(mainAttachmentsWrapper)
		} else {
			mMainAttachContainer.visibility = GONE
		}
		if (model.getElseAttaches()!!.isNotEmpty()) {
			mElseAttachContainer.visibility = VISIBLE
			mElseAttachContainer.removeAllViews()
			val elseAttachmentsWrapper = AttachmentsWrapper(context)
			elseAttachmentsWrapper.setList(model.getElseAttaches(), ArrayList())
			elseAttachmentsWrapper.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
			mElseAttachContainer.addView(elseAttachmentsWrapper)
		} else {
			mElseAttachContainer.visibility = GONE
		}

		// bookmarksUrl is read only at click time; a null value throws there.
		mBookmarkButton.setOnClickListener { v -> MainActivity.redirectOnClick(v, model.bookmarksUrl!!) }

		// A zero count leaves the button text empty. After a vote the handlers below also write an
		// empty string for zero.
		if (model.shares > 0) {
			mSharedButton.setText(model.shares.toString())
		} else {
			mSharedButton.setText("")
		}
		// Before the URL goes to the system share, the Const.host part of the share URL is
		// replaced with the siteDomain from InfoModel.
		mSharedButton.setOnClickListener { ShareFragment.startSystemShare(8, model.outerId, model.urlForShare!!.replace(Const.host, InfoModel.getInstance().siteDomain!!)) }
		if (model.wasShared) {
			mSharedButton.setTextColor(R.color.action_bar_like)
		} else {
			mSharedButton.setTextColor(R.color.action_bar)
		}

		if (model.liked()) {
			mVoteUpButton.setTextColor(R.color.action_bar_like)
		} else {
			mVoteUpButton.setTextColor(R.color.action_bar)
		}
		if (model.likes > 0) {
			mVoteUpButton.setText(model.likes.toString())
		} else {
			mVoteUpButton.setText("")
		}
		// model.liked() is read at click time to choose between removing the like and adding one.
		// In each call, the first Command sets the flag, applies the change to the model and
		// repaints. The second clears the flag and reverses that change, and the third only clears
		// the flag.
		mVoteUpButton.setOnClickListener {
			if (voteInProgress) {
				return@setOnClickListener
			}
			if (model.liked()) {
				VoteController.delete(8, model.outerId, object : Command() {
					override fun execute() {
						voteInProgress = true
						model.deleteLike()
						onDeleteLike(model)
					}
				}, object : Command() {
					override fun execute() {
						voteInProgress = false
						model.like()
						onLike(model)
					}
				}, object : Command() {
					override fun execute() {
						voteInProgress = false
					}
				})
			} else {
				VoteController.like(8, model.outerId, object : Command() {
					override fun execute() {
						voteInProgress = true
						model.like()
						onLike(model)
					}
				}, object : Command() {
					override fun execute() {
						voteInProgress = false
						model.deleteLike()
						onDeleteLike(model)
					}
				}, object : Command() {
					override fun execute() {
						voteInProgress = false
					}
				})
			}
		}

		if (model.disliked()) {
			mVoteDownButton.setTextColor(R.color.action_bar_dislike)
		} else {
			mVoteDownButton.setTextColor(R.color.action_bar)
		}
		if (model.dislikes > 0) {
			mVoteDownButton.setText(model.dislikes.toString())
		} else {
			mVoteDownButton.setText("")
		}
		// Mirrors the up-vote handler, using dislike, deleteDislike and the dislike repaint
		// methods.
		mVoteDownButton.setOnClickListener {
			if (voteInProgress) return@setOnClickListener
			if (model.disliked()) {
				VoteController.delete(8, model.outerId, object : Command() {
					override fun execute() {
						voteInProgress = true
						model.deleteDislike()
						onDeleteDislike(model)
					}
				}, object : Command() {
					override fun execute() {
						voteInProgress = false
						model.dislike()
						onDislike(model)
					}
				}, object : Command() {
					override fun execute() {
						voteInProgress = false
					}
				})
			} else {
				VoteController.dislike(8, model.outerId, object : Command() {
					override fun execute() {
						voteInProgress = true
						model.dislike()
						onDislike(model)
					}
				}, object : Command() {
					override fun execute() {
						voteInProgress = false
						model.deleteDislike()
						onDeleteDislike(model)
					}
				}, object : Command() {
					override fun execute() {
						voteInProgress = false
					}
				})
			}
		}

		// With a count above zero the button shows the model's commentsString; with zero or less
		// it shows the comment_this string resource.
		if (model.comments > 0) {
			mCommentsButton.setText(model.commentsString)
		} else {
			mCommentsButton.setText(SpacesApp.s(R.string.comment_this))
		}
		// Shown again on every bind because a click hides it.
		mCommentsButton.visibility = VISIBLE
		mCommentsButton.setOnClickListener {
			// The button is hidden before the activity check, so with no current activity it stays
			// hidden and no fragments are added.
			SpacesApp.runUI {
				mCommentsButton.visibility = GONE
				val args = Bundle()
				args.putInt("type", 8)
				args.putInt("id", model.outerId)
				val activity = SpacesApp.getInstance().currentActivity ?: return@runUI

				val comments = CommentsFragment()
				comments.arguments = args
				val commentTextarea = CommentsFragment.CommentTextareaFragment()
				// Nested in the parent fragment when there is one, otherwise in the activity
				((mParentFragmentRef.get()?.childFragmentManager ?: activity.supportFragmentManager).beginTransaction()
					.add(mFormContainerId, commentTextarea, "comment_form" + mFormContainerId)
					.commit())

				((mParentFragmentRef.get()?.childFragmentManager ?: activity.supportFragmentManager).beginTransaction()
					.replace(mContainerId, comments, "comments" + mContainerId)
					.commit())

				// Links the comments fragment to the form container view and the textarea
				// fragment. Both transactions were only committed, so the fragments may not be
				// attached yet.
				comments.setFormContainer(mCommentFormContainer, commentTextarea)
			}
		}
	}

	/**
	 * Touches only the down button: for example, 0 dislikes leaves empty text, 2 shows "2", and
	 * the color returns to neutral.
	 */
	fun onDeleteDislike(model: ForumListItemModel) {
		mVoteDownButton.setText(if (model.dislikes > 0) model.dislikes.toString() else "")
		mVoteDownButton.setTextColor(R.color.action_bar)
	}

	/**
	 * Touches only the up button, showing the count or empty text for zero, and resets the color
	 * to neutral.
	 */
	fun onDeleteLike(model: ForumListItemModel) {
		mVoteUpButton.setText(if (model.likes > 0) model.likes.toString() else "")
		mVoteUpButton.setTextColor(R.color.action_bar)
	}

	/**
	 * Writes the dislike count even when it is zero, and resets the up button from the model: for
	 * example, 1 like shows "1" in the neutral color.
	 */
	fun onDislike(model: ForumListItemModel) {
		mVoteDownButton.setText(model.dislikes.toString())
		mVoteDownButton.setTextColor(R.color.action_bar_dislike)
		mVoteUpButton.setText(if (model.likes > 0) model.likes.toString() else "")
		mVoteUpButton.setTextColor(R.color.action_bar)
	}

	/**
	 * Writes the like count even when it is zero, and resets the down button from the model, since
	 * a like replaces any dislike the model held.
	 */
	fun onLike(model: ForumListItemModel) {
		mVoteUpButton.setText(model.likes.toString())
		mVoteUpButton.setTextColor(R.color.action_bar_like)
		mVoteDownButton.setText(if (model.dislikes > 0) model.dislikes.toString() else "")
		mVoteDownButton.setTextColor(R.color.action_bar)
	}
}
