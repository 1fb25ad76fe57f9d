/*
 * Shows the comments of one object in a recycler list and keeps them in step with app-wide events.
 * onCreate reads the object id, type, root id, list type and header type from the arguments,
 * builds a CommentsAdapter and a CommentsController that fills it, and registers for Observation
 * events. onAction turns those events into counter updates, removals, reloads or partial row binds
 * carrying Bundle payloads. One form container holding a CommentTextareaFragment is moved between
 * a list footer, a remembered parent and the bottom of the activity's content view as the keyboard
 * shows and hides. The textarea fragment sends or edits comments through a controller and then
 * calls showForm to put the form back.
 */
package com.mt.app.spaces.fragments

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.adapters.BaseRecyclerAdapter
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.ItemAction
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.CommentsController
import com.mt.app.spaces.controllers.JournalController
import com.mt.app.spaces.models.BaseMessageModel
import com.mt.app.spaces.models.PlaylistModel
import com.mt.app.spaces.models.comments.CommentModel
import com.mt.app.spaces.models.files.attach.AttachModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.comments.CommentView
import java.lang.ref.WeakReference

/**
 * Retained across configuration changes, so the controller, adapter and form wiring live as long
 * as the fragment instance, not as long as its views.
 */
class CommentsFragment : RecyclerFragment(), Observation.OnActionListener {
    /**
     * Non-null only after setRootController with a live controller; a non-null value makes this
     * fragment a sub-list, so its rows are built as sub-comments bound to the root controller.
     */
    val rootController: CommentsController?
        get() = mRootControllerRef?.get()
    /**
     * Created in onCreate and stays null if onCreate finishes the activity early.
     * CommentTextareaFragment.sendMessage may replace it with a rebuilt controller.
     */
    var controller: CommentsController? = null
        private set
    /**
     * True between KEYBOARD_SHOW and KEYBOARD_HIDE; while true, newDataLoaded and onItemAdd leave
     * the form's bottom styling alone.
     */
    private var keyboardShowed = false
    private var mObjectId = 0
    /**
     * 0 means this is a top-level list; any other value is the root comment whose replies this
     * list shows. Several event branches act only when it is 0.
     */
    private var mRootId = 0
    private var mObjectType = 0
    private var mType = 0
    /**
     * Compared with TYPE.FILE and TYPE.SUB to choose the adapter header: SUB gets no header and no
     * footer form, FILE gets the follow header, anything else the plain header.
     */
    private var mHeaderType = 0
    var mAdapter: CommentsAdapter? = null
    /**
     * The single FrameLayout that hosts the form; it is moved between parents rather than copied.
     */
    private var mFormContainer: FrameLayout? = null
    var formFragment: CommentTextareaFragment? = null
        private set
    private var mRootControllerRef: WeakReference<CommentsController>? = null
    /**
     * Held weakly so the retained fragment does not keep the old activity's view tree alive after
     * a recreation.
     */
    private var mRootView: WeakReference<ViewGroup?>? = null
    /**
     * Set only by KEYBOARD_SHOW and cleared by KEYBOARD_HIDE once restored.
     */
    private var oldTextareaBackground: Drawable? = null

    /**
     * Passed to the adapter's base class through its one-argument constructor. The feed list type
     * is always sorted; other list types are sorted only for a signed-in user whose sortOrder is
     * 1.
     */
    val sort: Boolean
        get() {
            var result = true
            // For example, a FILE list for a signed-in user with sortOrder 0 gives false; the same
            // list signed out also gives false.
            if (mType != TYPE.LENTA) {
                if (!AppAccountManager.getInstance().isAuth) {
                    result = false
                } else {
                    // A signed-in state is taken to mean the user object is present; `!!` throws
                    // otherwise.
                    val user = SpacesApp.getInstance().user!!
                    if (user.sortOrder != 1) {
                        result = false
                    }
                }
            }
            return result
        }

    /**
     * Delegates to the controller's adapter, which detaches the form container and hands it to the
     * caller; throws if onCreate has not built a controller.
     */
    @Synchronized
    fun getFormContainerForAdd(viewWhereAdded: CommentView?): FrameLayout? {
        return controller!!.adapter.getFormContainerForAdd(viewWhereAdded)
    }

    fun getPlaylistFromMessageList(): PlaylistModel? {
        return controller!!.playlistFromMessageList
    }

    /**
     * mAdapter is built in onCreate, so this must not be reached before onCreate or after an early
     * finish there.
     */
    override fun createAdapter(): BaseRecyclerAdapter<*, *> {
        return mAdapter!!
    }

    /**
     * Does nothing until onCreate has built a controller.
     */
    override fun loadData() {
        if (controller != null) {
            controller!!.loadData()
        }
    }

    /**
     * Events carry positional, untyped arguments; each branch casts them by index, so a sender
     * passing a different order or count fails with a cast or index exception.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            // comment counter and link update
            Observation.COMMENT_COUNT_CHANGE -> {
                // Expected order: room type, room id, new count, and an optional URL for the
                // all-comments button. Events for other objects are ignored.
                val roomType = args[0] as Int
                val roomId = args[1] as Int
                val size = args[2] as Int
                val url = args[3] as String?
                if (mObjectId == roomId && mObjectType == roomType) {
                    if (mAdapter != null) mAdapter!!.setCommentCnt(size)
                    if (url != null) if (mAdapter != null) mAdapter!!.setCommentUrl(url)
                }
            }
            // keyboard shown
            Observation.KEYBOARD_SHOW -> if (activity != null && (activity == SpacesApp.getInstance().currentActivity
                        || SpacesApp.getInstance().currentActivity == null && activity == SpacesApp.getInstance().lastActivity)
            ) {
                // Only the foreground activity reacts, or the last one when none is current, so
                // the same form is never moved by several retained instances. The form container
                // is lifted out of the list and pinned to the bottom of android.R.id.content; its
                // background is saved here so KEYBOARD_HIDE can restore it.
                val edit = args[0] as TextareaFragment
                // Only this fragment's own form reacts, as other lists receive the same event.
                if (edit == formFragment) {
                    SpacesApp.runUI {
                        // Going through the fragment the form points back to, with null so no
                        // reply row is recorded; if the form sat in the footer, the footer is
                        // removed, otherwise its current parent is remembered for showForm.
                        val container = formFragment?.commentsFragment?.get()?.getFormContainerForAdd(null)
                        val formView = formFragment?.view
                        if (container != null && formView != null) {
                            // With the content view gone, the detached container is not re-added
                            // anywhere.
                            if (mRootView != null && mRootView!!.get() != null) {
                                oldTextareaBackground = formView.background
                                formView.background = SpacesApp.d(R.drawable.comment_form_in_bottom)
                                // Padding of 2dp on top only, matching the bottom-docked
                                // background set just above.
                                formView.setPadding(0, Toolkit.dpToPx(2), 0, 0)
                                val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                                layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                                mRootView?.get()?.addView(container, layoutParams)
                                formFragment!!.setFieldFocused(true)
                            }
                        }
                        // Set even when the container could not be moved, so later list updates
                        // still skip restyling.
                        keyboardShowed = true
                    }
                }
            }
            // keyboard hidden
            Observation.KEYBOARD_HIDE -> if (activity != null && (activity == SpacesApp.getInstance().currentActivity
                        || SpacesApp.getInstance().currentActivity == null && activity == SpacesApp.getInstance().lastActivity)
            ) {
                // Same activity and same-form checks as KEYBOARD_SHOW so the show and hide
                // handling pair up on one instance.
                val edit = args[0] as TextareaFragment
                if (edit == formFragment) {
                    SpacesApp.runUI {
                        val view = formFragment!!
                                .view
                        if (view != null) {
                            // The background is restored only if KEYBOARD_SHOW saved one. Then
                            // showForm, called on the fragment the form points back to, puts the
                            // container back into the list.
                            if (oldTextareaBackground != null) {
                                view.background = oldTextareaBackground
                                oldTextareaBackground = null
                            }
                        }
                        if (formFragment != null) {
                            val comments = formFragment!!.commentsFragment.get()
                            comments?.showForm()
                        }
                        // Focus is cleared after the form has been returned to the list.
                        formFragment?.setFieldFocused(false)
                        keyboardShowed = false
                    }
                }
            }
            // comment added
            Observation.ADD_COMMENT -> {
                // Expected order: new comment id, object type, object id, id of the comment it
                // replies under.
                val commentId = args[0] as Int
                val commentObjectType = args[1] as Int
                val commentObjectId = args[2] as Int
                val commentRoot = args[3] as Int
                if (commentObjectId == mObjectId && commentObjectType == mObjectType) {
                    // A reply under some other root. Only the top-level list reacts, by partially
                    // rebinding that root's row with a Bundle carrying comment_id, which
                    // onBindViewHolder handles.
                    if (commentRoot != mRootId) {
                        if (mRootId == 0) {
                            // Root rows that are not loaded in this adapter are ignored.
                            val rootComment = mAdapter!!.getItemById(commentRoot) as CommentModel?
                            if (rootComment != null) {
                                val payload = Bundle()
                                payload.putInt("comment_id", commentId)
                                payload.putInt("root_id", commentRoot)
                                SpacesApp.runUI {
                                    mAdapter!!.notifyItemChanged(
                                            mAdapter!!.getAdapterPosition(mAdapter!!.indexOf(rootComment)),
                                            payload)
                                }
                            }
                        }
                    } else {
                        // The comment belongs to this list's own level, so it is fetched by id.
                        // The callback is null for sortOrder 1 or when the list is fully loaded,
                        // and an empty block otherwise; loadCommentsById receives that choice.
                        val callback: (List<CommentModel>.() -> Unit)?
                        callback = if (SpacesApp.getInstance().user!!.sortOrder == 1
                                || controller!!.adapter.isNoMoreData()) null else fun List<CommentModel>.() {}
                        controller!!.loadCommentsById(listOf(commentId), callback)
                    }
                }
            }
            // comment removed
            Observation.DELETE_COMMENT -> {
                // Expected order: deleted comment id, room type, object id, and the id of the
                // comment it sat under, which is compared with this list's root.
                val deletedId = args[0] as Int
                val deletedRoomType = args[1] as Int
                val deletedObjectId = args[2] as Int
                val deletedCommentId = args[3] as Int
                if (deletedObjectId == mObjectId && deletedRoomType == mObjectType) {
                    // The deleted comment sat under a different root. In the top-level list that
                    // root's row gets fresh expand and collapse texts from the controller, stored
                    // in its model and pushed as a partial bind.
                    if (deletedCommentId != mRootId) {
                        if (mRootId == 0) {
                            val rootComment = mAdapter!!.getItemById(deletedCommentId) as CommentModel?
                            if (rootComment != null && !rootComment.isRemoved) {
                                val sb = rootComment.subComments
                                if (sb != null) {
                                    // The texts arrive in a callback, so the model is updated and
                                    // the row rebound only once they are known.
                                    controller!!.getSubCommentButtonTexts(deletedCommentId) { expandText: String?, collapseText: String? ->
                                        val payload = Bundle()
                                        sb.expandText = expandText
                                        payload.putString("expand_text", expandText)
                                        sb.collapseText = collapseText
                                        payload.putString("collapse_text", collapseText)
                                        SpacesApp.runUI {
                                            mAdapter!!.notifyItemChanged(
                                                    mAdapter!!.getAdapterPosition(mAdapter!!.indexOf(rootComment)),
                                                    payload)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The deleted comment belongs to this list's level: its row is removed on
                        // the UI thread, unless the controller is suspended or the item is missing
                        // or already removed.
                        val entry = mAdapter!!.getItemById(deletedId) as CommentModel?
                        if (entry != null && !entry.isRemoved) if (!controller!!.isSuspended) SpacesApp.runUI { controller!!.removeItem(entry) }
                    }
                }
            }
            // sub-comment button texts changed
            Observation.SUB_COMMENT_COUNT_CHANGE -> {
                // Expected order: comment id, room type, room id, expand text, collapse text.
                val revealedCommentIdInner = args[0] as Int
                val revealRoomTypeInner = args[1] as Int
                val revealRoomIdInner = args[2] as Int
                val expandText = args[3] as String
                val collapseText = args[4] as String
                if (mObjectId == revealRoomIdInner && mObjectType == revealRoomTypeInner) {
                    // Only the top-level list holds the root rows whose buttons carry these texts.
                    if (mRootId == 0) {
                        val rootComment = if (mAdapter != null) {
                            mAdapter!!.getItemById(revealedCommentIdInner) as CommentModel?
                        } else null
                        if (rootComment != null) {
                            val sb = rootComment.subComments
                            if (sb != null) {
                                val payload = Bundle()
                                // The model is updated as well as the row, so a later full bind
                                // shows the same texts as this partial one.
                                sb.expandText = expandText
                                payload.putString("expand_text", expandText)
                                sb.collapseText = collapseText
                                payload.putString("collapse_text", collapseText)
                                SpacesApp.runUI {
                                    if (mAdapter != null) {
                                        mAdapter!!.notifyItemChanged(
                                                mAdapter!!.getAdapterPosition(mAdapter!!.indexOf(rootComment)),
                                                payload)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance means onCreate runs once per fragment instance and the fields set
        // here survive activity recreation.
        retainInstance = true
        mObjectId = if (arguments != null) requireArguments().getInt("id", 0) else 0
        // Without an object id nothing is shown: the activity closes and no listeners or adapter
        // are set up.
        if (mObjectId == 0) {
            requireActivity().finish()
            return
        }
        // The content view of the current activity; KEYBOARD_SHOW docks the form at its bottom.
        val rootView = requireActivity().findViewById<ViewGroup>(android.R.id.content)
        mRootView = WeakReference(rootView)
        mObjectType = if (arguments != null) requireArguments().getInt("type", 0) else 0
        mRootId = if (arguments != null) requireArguments().getInt("root_id", 0) else 0
        // list_type and header_type default to 1, the same value as TYPE.LENTA.
        mType = if (arguments != null) requireArguments().getInt("list_type", 1) else 1
        val url = if (arguments != null) requireArguments().getString("url", "") else ""
        mHeaderType = if (arguments != null) requireArguments().getInt("header_type", 1) else 1
        val objectTypes = listOf(42, 43, 44, 45, 51, 54, 5, 6, 7, 25, 8, 9, 49)
        // Any object type outside this list closes the activity before listeners are registered.
        if (!objectTypes.contains(mObjectType)) {
            requireActivity().finish()
            return
        }
        // Registered only after both validation checks pass; onDestroy removes them all.
        Observation.getInstance().addListener(this, Observation.COMMENT_COUNT_CHANGE)
        Observation.getInstance().addListener(this, Observation.SUB_COMMENT_COUNT_CHANGE)
        Observation.getInstance().addListener(this, Observation.KEYBOARD_HIDE)
        Observation.getInstance().addListener(this, Observation.KEYBOARD_SHOW)
        Observation.getInstance().addListener(this, Observation.ADD_COMMENT)
        Observation.getInstance().addListener(this, Observation.DELETE_COMMENT)
        // Built after the header type is read, because the adapter's constructor picks its header
        // from mHeaderType and reads sort, which depends on mType.
        mAdapter = CommentsAdapter(requireActivity())
        // The margin is added only if setRootController ran before onCreate with a controller that
        // is still alive.
        if (mRootControllerRef != null && mRootControllerRef!!.get() != null) mAdapter!!.addLeftMarginToSpecialButtons(40)
        // The feed list passes only type and id; other lists also pass the URL and root id from
        // the arguments.
        controller = if (mType == TYPE.LENTA) CommentsController(mAdapter!!, CommentsController.InitParam(mObjectType, mObjectId)) else CommentsController(mAdapter!!, CommentsController.InitParam(mObjectType, mObjectId, url, mRootId, null))
        val partialModel = if (arguments != null) requireArguments().getParcelable<CommentModel>("comment") else null
        // A comment passed in the arguments is shown at once, and the list is marked as having no
        // more data.
        if (partialModel != null) {
            mAdapter!!.add(partialModel)
            mAdapter!!.setNoMoreData(true)
        }
        controller!!.loadData()
        // Covers setFormContainer having been called before onCreate; in the other order
        // setFormContainer itself does this wiring.
        if (formFragment != null) {
            formFragment!!.setController(controller)
        }
        formFragment?.commentsFragment = WeakReference(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Views are torn down before the controller is destroyed; listeners are removed last.
        if (controller != null) controller!!.destroyViews()
        controller?.destroy()
        Observation.getInstance().removeListener(this)
    }

    /**
     * fragment must be non-null, as it is dereferenced straight away.
     */
    fun setFormContainer(formContainer: FrameLayout?, fragment: CommentTextareaFragment?) {
        mFormContainer = formContainer
        formFragment = fragment
        // The field is not focused at this point; KEYBOARD_SHOW and KEYBOARD_HIDE later set focus
        // on and off.
        formFragment!!.setDontFocus(true)
        if (controller != null) {
            formFragment!!.setController(controller)
            formFragment!!.commentsFragment = WeakReference(this)
        }
    }

    /**
     * Must be called before onCreate for the left margin in onCreate; row views created later read
     * it through rootController.
     */
    fun setRootController(rootController: CommentsController?) {
        mRootControllerRef = WeakReference(rootController)
    }

    /**
     * Returns the form to the list through the controller's adapter; throws before onCreate.
     */
    fun showForm() {
        controller!!.adapter.showForm()
    }

    /**
     * Shared by mType and mHeaderType; mType is compared only with LENTA, mHeaderType with FILE
     * and SUB.
     */
    object TYPE {
        const val LENTA = 1
        const val FILE = 2
        const val SUB = 3
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var view: CommentView
        var comment: CommentModel? = null

        /**
         * Every row is a CommentView, as onImpCreateViewHolder builds them; focus is turned off on
         * the row, and a tap opens the action menu.
         */
        init {
            view = itemView as CommentView
            view.setFocusable(false)
            view.setFocusableInTouchMode(false)
            view.setOnClickListener(this)
        }

        /**
         * comment is set in onImpBindViewHolder, so a tap on a row that was never bound throws.
         */
        override fun onClick(v: View) {
            if (activity == null) {
                return
            }
            // The dialog lists the comment's actions in order, so the tapped index picks the
            // action at that index; an action with no runnable does nothing.
            val actions: List<ItemAction> = comment!!.itemActions
            val menuAdapter = comment!!
                    .getMenuAdapter(SpacesApp.context(activity), actions)
            AlertDialog.Builder(requireActivity(), R.style.Theme_Spaces_Dialog)
                    .setAdapter(menuAdapter) { dialog: DialogInterface, which: Int ->
                        val run: Runnable? = (actions[which]).run
                        run?.run()
                    }
                    .show()
        }
    }

    /**
     * Holds the comment rows plus a header line and a footer line that can hold the form. It also
     * tracks where the form container came from, so showForm can put it back there.
     */
    inner class CommentsAdapter : BaseRecyclerAdapter<RecyclerView.ViewHolder, CommentModel> {
        private val mContext: Context
        private var mFormLine: ListLineView? = null
        private var mCommentsHeader: ListLineView? = null
        private var mCommentsCounter: TextView? = null
        private var mFollowView: ButtonView? = null
        private var mAllCommentsButton: LinearLayout? = null
        /**
         * Reported through isFirstLoaded and set on the first newDataLoaded call.
         */
        private var firstLoaded = false
        /**
         * True only while the form sits in the mFormLine footer.
         */
        private var formShowed = false
        /**
         * The row whose inline form is in use; resetOldForm resets that row's form before the
         * container goes to another row.
         */
        private var viewWhereAddedRef: WeakReference<CommentView>? = null
        /**
         * Parent the container was taken from when it was not in the footer; showForm returns it
         * there once, then clears it.
         */
        private var oldFormParent: WeakReference<ViewGroup?>? = null

        /**
         * Uses the fragment's sort value, which depends on the list type and the user's settings.
         */
        constructor(context: Context) : this(context, sort) {}

        /**
         * No header is built for SUB. The FILE header gets a styled counter and a follow button;
         * the other header gets a counter and an all-comments button with no action until
         * setCommentUrl.
         */
        constructor(context: Context, sort: Boolean) : super(CommentModel::class.java, sort) {
            mContext = context
            if (mHeaderType != TYPE.SUB) {
                mCommentsHeader = ListLineView(SpacesApp.context(activity))
                val headerView: ViewGroup
                if (mHeaderType == TYPE.FILE) {
                    headerView = LayoutInflater
                            .from(context)
                            .inflate(R.layout.file_comments_header, mCommentsHeader, false) as RelativeLayout
                    mCommentsCounter = headerView.findViewById(R.id.comments_counter)
                    if (mCommentsCounter != null) {
                        mCommentsCounter!!.setTextColor(SpacesApp.c(R.color.subscr_blue))
                        mCommentsCounter!!.text = "0"
                        mCommentsCounter!!.background = SpacDrawableUtils.getCorneredRectStroke(R.color.subscr_blue, 2, 1)
                    }
                    val followView: ButtonView = headerView.findViewById(R.id.follow)
                    followView.allCaps(true)
                    followView.makeBold()
                    followView.makeThin()
                    changeFollow(false)
                    followView.setOnClickListener {
                        if (controller == null) {
                            return@setOnClickListener
                        }
                        // Toggles against the controller's current state. If the comment type has
                        // no object-type mapping the tap does nothing, and the stored state and
                        // button change only in the subscribe callback.
                        val subscribe = !controller!!.isSubscribed
                        val objectType = ObjectConst.COMMENT_TYPE_TO_OBJECT_TYPE[mObjectType]
                        if (objectType != null) {
                            JournalController.subscribe(objectType, mObjectId, subscribe) {
                                controller!!.isSubscribed = subscribe
                                changeFollow(subscribe)
                            }
                        }
                    }
                    mFollowView = followView
                } else {
                    headerView = LayoutInflater
                            .from(context)
                            .inflate(R.layout.comments_header, mCommentsHeader, false) as RelativeLayout
                    mCommentsCounter = headerView.findViewById(R.id.comments_counter)
                    if (mCommentsCounter != null) {
                        mCommentsCounter!!.text = "0"
                    }
                    mAllCommentsButton = headerView.findViewById(R.id.all_comments)
                    if (mAllCommentsButton != null) {
                        // A no-op listener until setCommentUrl installs a redirect.
                        mAllCommentsButton!!.setOnClickListener { }
                    }
                }
                mCommentsHeader!!.addView(headerView)
                addHeader(mCommentsHeader, 0)
            }
            // Has no effect until setFormContainer has supplied a container.
            showForm()
        }

        /**
         * Runs on the UI thread and does nothing when no follow button exists, as with non-FILE
         * headers.
         */
        private fun changeFollow(subscribed: Boolean) {
            SpacesApp.runUI {
                if (mFollowView != null) if (subscribed) {
                    mFollowView!!.setTextColor(R.color.green_to_black)
                    mFollowView!!.setText(SpacesApp.s(R.string.followed))
                    mFollowView!!.background = SpacDrawableUtils.getCorneredRectStroke(R.color.green_to_black, 3, 1)
                } else {
                    mFollowView!!.setTextColor(R.color.button_view)
                    mFollowView!!.setText(SpacesApp.s(R.string.follow))
                    mFollowView!!.background = SpacDrawableUtils.getCorneredRectStroke(R.color.button_view, 3, 1)
                }
            }
        }

        /**
         * Hands the container to the caller. With the form in the footer it removes the footer;
         * otherwise it records the current parent, which must exist as the cast throws on null. A
         * second call from row B after row A first resets A's form, then records the container's
         * current parent.
         */
        @Synchronized
        fun getFormContainerForAdd(viewWhereAdded: CommentView?): FrameLayout? {
            if (viewWhereAdded != null) {
                resetOldForm()
            }
            if (formShowed) {
                removeFooter(mFormLine)
                formShowed = false
            } else {
                oldFormParent = WeakReference(mFormContainer!!.parent as ViewGroup)
            }
            if (viewWhereAdded != null) {
                viewWhereAddedRef = WeakReference(viewWhereAdded)
            }
            // Detached and made visible; the caller is responsible for adding it to a new parent.
            Toolkit.deleteViewFromParent(mFormContainer!!)
            mFormContainer!!.visibility = View.VISIBLE
            return mFormContainer
        }

        override fun getImplItemViewType(position: Int): Int {
            // Every content row uses this one view type, so onImpCreateViewHolder always builds a
            // CommentView holder.
            return 10
        }

        fun hideHeader() {
            if (mCommentsHeader != null) removeHeader(mCommentsHeader!!)
        }

        val formFragment: CommentTextareaFragment?
            get() = this@CommentsFragment.formFragment

        override fun isFirstLoaded(): Boolean {
            return firstLoaded
        }

        /**
         * Lets the base class react first, then asks the controller for the next page through the
         * fragment.
         */
        override fun loadMoreClicked() {
            super.loadMoreClicked()
            this@CommentsFragment.loadData()
        }

        override fun newDataLoaded(fromDatabase: Boolean, replaceAll: Boolean) {
            super.newDataLoaded(fromDatabase, replaceAll)
            firstLoaded = true
            // While the keyboard is shown, the form keeps the bottom style set by KEYBOARD_SHOW.
            // Otherwise its style depends on whether the list has any content rows.
            if (!keyboardShowed) {
                val form = formFragment
                if (form != null) {
                    val formView = form.view
                    if (formView != null) {
                        if (contentItemsCount > 0) {
                            formView.background = SpacesApp.d(R.drawable.comment_form_in_list)
                            formView.setPadding(0, Toolkit.dpToPx(5), 0, Toolkit.dpToPx(5))
                        } else {
                            formView.background = SpacesApp.d(R.drawable.comment_form_in_empty)
                            formView.setPadding(0, 0, 0, Toolkit.dpToPx(5))
                        }
                    }
                }
            }
            // Syncs the follow button with the controller's subscription state after each load;
            // needs a controller.
            if (mHeaderType == TYPE.FILE) changeFollow(controller!!.isSubscribed)
        }

        /**
         * The list shows no separate empty view; the form's empty-list styling covers that case.
         */
        override fun noEmptyView(): Boolean {
            return true
        }

        /**
         * A Bundle with comment_id comes from ADD_COMMENT. It loads the new reply when the row has
         * collapsed sub-comments with an expand text, and otherwise reveals them. Any other Bundle
         * carries new button texts from DELETE_COMMENT and SUB_COMMENT_COUNT_CHANGE. An empty payload list falls back to a
         * full bind.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.isNotEmpty() && holder is ViewHolder) {
                for (payload in payloads) {
                    if (payload is Bundle) {
                        run {
                            if (payload.containsKey("comment_id")) {
                                // Nothing happens if the row's replies are already revealed.
                                if (!holder.view.isSubCommentsRevealed) {
                                    if ((holder.comment!!.subComments != null) && !TextUtils.isEmpty(holder.comment!!.subComments!!.expandText)) {
                                        // Collapsed replies with expand text: only the new reply
                                        // is loaded under its root, and the row's button texts are
                                        // replaced with those the load returns.
                                        controller!!.loadCommentsById(payload.getInt("root_id"), listOf(payload.getInt("comment_id")), {}) { expandText: String?, collapseText: String? -> SpacesApp.runUI { holder.view.changeSubText(expandText, collapseText) } }
                                    } else {
                                        // No sub-comment block or no expand text: the replies are
                                        // revealed instead.
                                        SpacesApp.runUI { holder.view.revealSubComments(null, null) }
                                    }
                                }
                            } else {
                                holder.view.changeSubText(payload.getString("expand_text"), payload.getString("collapse_text"))
                            }
                        }
                    }
                }
            } else {
                // Also reached for header and footer holders, which are not ViewHolder.
                onBindViewHolder(holder, position)
            }
        }

        override fun onImpBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            onImpBindViewHolder(holder as ViewHolder, position)
        }

        fun onImpBindViewHolder(holder: ViewHolder, position: Int) {
            // The holder keeps the model so onClick can build the menu from it.
            holder.comment = get(position)
            holder.view.setModel(holder.comment!!, this@CommentsFragment)
        }

        override fun onImpCreateViewHolder(paramViewGroup: ViewGroup, viewType: Int): ViewHolder {
            val commentView = CommentView(mContext)
            // In a sub-list the view talks to the root controller and knows this fragment as its
            // sub fragment; otherwise it uses this fragment's controller.
            if (rootController != null) {
                commentView.setController(rootController)
                commentView.setSubFragment(this@CommentsFragment)
            } else {
                commentView.setController(controller)
            }
            val viewParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            if (rootController != null) {
                commentView.subComment()
            }
            commentView.layoutParams = viewParams
            return ViewHolder(commentView)
        }

        /**
         * A new row means the list is no longer empty, so the form takes the in-list style unless
         * the keyboard has docked it.
         */
        override fun onItemAdd() {
            if (!keyboardShowed) {
                val form = formFragment
                if (form != null) {
                    val formView = form.view
                    if (formView != null) {
                        formView.background = SpacesApp.d(R.drawable.comment_form_in_list)
                        formView.setPadding(0, Toolkit.dpToPx(5), 0, Toolkit.dpToPx(5))
                    }
                }
            }
        }

        override fun onItemRemove() {
        }

        fun onSentMessage() {
            // Forgetting the old parent makes the showForm call below put the form in the footer
            // instead of back into a reply row.
            oldFormParent = null
            if (controller != null) {
                controller!!.adapter?.showForm()
            }
        }

        fun resetOldForm() {
            // The row is held weakly; if it has been recycled away, only the reference is cleared.
            if (viewWhereAddedRef != null) {
                val old = viewWhereAddedRef!!.get()
                old?.resetForm()
            }
            viewWhereAddedRef = null
        }

        fun setCommentCnt(len: Int) {
            // Ignored when the header has no counter, as with SUB.
            SpacesApp.runUI { if (mCommentsCounter != null) mCommentsCounter!!.text = len.toString() }
        }

        fun setCommentUrl(allCommentsUrl: String?) {
            SpacesApp.runUI {
                if (mAllCommentsButton != null) {
                    // Replaces the no-op listener. onAction calls this only with a non-null URL.
                    mAllCommentsButton!!.setOnClickListener { view -> MainActivity.redirectOnClick(view, allCommentsUrl!!) }
                }
            }
        }

        /**
         * Forwards to the form fragment; without a form it does nothing.
         */
        fun setCwe(cwe: CharSequence?, mime: Int) {
            val form = formFragment
            if (form != null) {
                form.setCwe(cwe, mime)
            }
        }

        @Synchronized
        fun showForm() {
            // Skipped when the form is already in the footer, no container exists, or the list is
            // a SUB list.
            if (!formShowed && mFormContainer != null && mHeaderType != TYPE.SUB) {
                Toolkit.deleteViewFromParent(mFormContainer!!)
                mFormContainer!!.visibility = View.VISIBLE
                // Returns the form to the parent getFormContainerForAdd recorded, such as a reply
                // row, and forgets that parent. With no such parent, for example after
                // KEYBOARD_SHOW took it from the footer, a new footer line is built.
                if ((oldFormParent != null) && (oldFormParent!!.get() != null)) {
                    oldFormParent!!.get()!!.addView(mFormContainer)
                    oldFormParent = null
                } else {
                    formShowed = true
                    mFormLine = ListLineView(SpacesApp.context(activity))
                    mFormLine!!.addView(mFormContainer)
                    addFooter(mFormLine)
                }
            }
        }
    }

    /**
     * The form fragment for comments. A send goes through the fragment set by setTempFragment when
     * one is alive, otherwise through the controller set by setController; afterwards the
     * controller's adapter puts the form back.
     */
    class CommentTextareaFragment : TextareaFragment() {
        var mController: WeakReference<CommentsController?> = WeakReference(null)
        /**
         * Back-reference set by CommentsFragment so keyboard events and showForm can reach the
         * owning list.
         */
        var commentsFragment: WeakReference<CommentsFragment?> = WeakReference(null)
        private val max = 3
        private val maxTextLength: Int = COMMENT_MAX_LENGTH
        private val type: Int
        private val defaultDirId: Int
        private val hintText: String
        /**
         * Targets for the next send only; sendMessage clears both when it finishes.
         */
        var tempFragmentRef: WeakReference<CommentsFragment?>? = null
        var tempViewRef: WeakReference<CommentView?>? = null


        override fun getDefaultDirId(): Int {
            return defaultDirId
        }

        override fun getHintText(): String {
            return hintText
        }

        override fun getMax(): Int {
            return max
        }

        override fun getMaxTextLength(): Int {
            return maxTextLength
        }

        override fun getType(): Int {
            return type
        }

        /**
         * After the base handling, the controller's adapter returns the form to the list.
         */
        override fun onSentMessage() {
            super.onSentMessage()
            val controller = mController.get()
            if (controller != null) controller.adapter?.onSentMessage()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Starts with the empty-list style; newDataLoaded and onItemAdd switch it to the
            // in-list style once rows exist.
            view.background = SpacesApp.d(R.drawable.comment_form_in_empty)
            view.setPadding(0, 0, 0, Toolkit.dpToPx(5))
        }

        /**
         * editId -1 means a new comment; any other value edits that comment and inserts the
         * result.
         */
        override fun sendMessage(message: String, attaches: List<AttachModel>?,
                                 model: BaseMessageModel?, editId: Int) {
            val fragment = tempFragmentRef?.get()
            if (fragment != null) {
                if (editId != -1) {
                    fragment.controller!!.edit(editId, message, model as CommentModel?, attaches) { newComment ->
                        SpacesApp.runUI {
                            onSentMessage()
                            fragment.controller!!.addItem(newComment)
                        }
                    }
                } else {
                    val callback: CommentsController.OnCommentAdd
                    // Not all pages loaded, a signed-in user and sortOrder not 1: instead of
                    // inserting, the controller is rebuilt with the adapter's direction flipped
                    // and the list reloaded.
                    callback = if (!fragment.controller!!.adapter.isNoMoreData()
                            && AppAccountManager.getInstance().isAuth && SpacesApp.getInstance().user!!.sortOrder != 1) {
                        CommentsController.OnCommentAdd {
                            // rebuild the controller with the opposite list direction and reload
                            SpacesApp.runUI {
                                // The old controller is destroyed before the adapter changes
                                // direction and a new one is built from its InitParam.
                                fragment.controller!!.destroy()
                                fragment.mAdapter!!.changeFromBottom(!fragment.mAdapter!!.fromBottom)
                                val initParam = fragment.controller!!.initParam!! as CommentsController.InitParam
                                fragment.controller = CommentsController(fragment.mAdapter!!, CommentsController.InitParam(initParam, 1))
                                fragment.controller!!.loadData()
                                onSentMessage()
                            }
                        }
                    } else {
                        CommentsController.OnCommentAdd { newComment ->
                            SpacesApp.runUI {
                                onSentMessage()
                                fragment.controller!!.addItem(newComment)
                            }
                        }
                    }
                    fragment.controller!!.add(message, model as CommentModel?, attaches, callback)
                }
            } else {
                val controller = mController.get()
                if (controller != null) {
                    if (editId != -1) {
                        controller.edit(editId, message, model as CommentModel?, attaches) { newComment ->
                            SpacesApp.runUI {
                                onSentMessage()
                                controller.addItem(newComment)
                            }
                        }
                    } else {
                        // With a parent model this is a reply. If the reply row is still alive,
                        // the new comment is revealed in it and its inline form reset; otherwise
                        // the comment is added to the list.
                        if (model != null) {
                            val v = if (tempViewRef == null) null else tempViewRef!!.get()
                            val callback: CommentsController.OnCommentAdd
                            callback = if (v != null) CommentsController.OnCommentAdd { newComment -> SpacesApp.runUI {
                                v.revealSubComments(null, newComment)
                                v.resetForm()
                                }
                            } else CommentsController.OnCommentAdd { newComment ->
                                SpacesApp.runUI {
                                    onSentMessage()
                                    controller.addItem(newComment)
                                }
                            }
                            controller.add(message, model as CommentModel, attaches, callback)
                        } else {
                            controller.add(message, null, attaches) { newComment ->
                                SpacesApp.runUI {
                                    onSentMessage()
                                    controller.addItem(newComment)
                                }
                            }
                        }
                    }
                }
            }
            // Cleared on every path, so a later send falls back to mController unless new targets
            // are set.
            tempFragmentRef = WeakReference(null)
            tempViewRef = WeakReference(null)
        }

        /**
         * Held weakly; a send after the controller is collected does nothing.
         */
        fun setController(controller: CommentsController?) {
            mController = WeakReference(controller)
        }

        fun setTempFragment(tempFragment: CommentsFragment?) {
            tempFragmentRef = WeakReference(tempFragment)
        }

        fun setTempView(tempView: CommentView?) {
            tempViewRef = WeakReference(tempView)
        }

        init {
            val fragment = commentsFragment.get()
            // Fixed at construction from whatever fragment the back-reference holds at this
            // moment, or 0 when it holds none.
            type = fragment?.mType ?: 0
            defaultDirId = -2
            hintText = SpacesApp.s(R.string.enter_comment)
        }
    }

    companion object {
        /**
         * Returned by getMaxTextLength for every comment form.
         */
        private const val COMMENT_MAX_LENGTH = 2000
    }

}
