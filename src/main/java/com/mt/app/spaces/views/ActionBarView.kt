/*
 * Shows a bar of action buttons and optional counters for one object, and sets their visibility,
 * colours and click handlers from the string-keyed values of an Info. Construction first reads two
 * style flags, light and mShowStats, then calls init() to inflate the layout and look up the
 * children. setInfo relies on those children, so it must run after init, which both constructors
 * ensure. Vote clicks go to VoteController, whose callbacks post Observation events. Every
 * attached bar whose object type and id match then applies the change through like, dislike,
 * deleteLike or deleteDislike, which update the counts and flags stored in mInfo.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.AppAccountManager
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.Const
import com.mt.app.spaces.controllers.FilesController
import com.mt.app.spaces.controllers.VoteController
import com.mt.app.spaces.fragments.CollectionsFragment
import com.mt.app.spaces.fragments.ShareFragment
import com.mt.app.spaces.infos.ActionBarInfo
import com.mt.app.spaces.infos.Info
import com.mt.app.spaces.models.ActionBarInfoModel
import com.mt.app.spaces.models.ActionBarModel
import com.mt.app.spaces.models.InfoModel
import com.mt.app.spaces.utils.SpacTextUtils
import com.mt.app.spaces.views.base.ButtonView

/**
 * Listens to Observation only while attached to a window, so a bar off screen misses vote events
 * and keeps the counts it last had.
 */
class ActionBarView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), Observation.OnActionListener {
    /**
     * Holds the counts and the liked/disliked flags that the vote methods read and write back with
     * setInt/setBoolean. setInfo dereferences it with !!, so passing null there throws.
     */
    var mInfo: Info? = null
    private var mCommentsButton: ButtonView? = null
    private var mEditButton: ButtonView? = null
    var mAddButton: ButtonView? = null
    var mCancelAddContainer: LinearLayout? = null
    var mCancelAddText: TextView? = null
    var mCancelAddButton: TextView? = null
    private var mShareButton: ButtonView? = null
    private var mVoteUpButton: ButtonView? = null
    private var mVoteDownContainer: LinearLayout? = null
    private var mVoteDownButton: ButtonView? = null
    /**
     * One flag shared by both vote buttons: while it is true, clicks on either button are ignored.
     * Only the Command callbacks passed to VoteController change it.
     */
    var voteInProgress = false
    /**
     * Stays -1 until the copy2me callback stores the new file id. The cancel button later deletes
     * the file with that id.
     */
    var copiedFileId = -1

    private var mViewCnt: TextView? = null
    private var mSharesCnt: TextView? = null
    private var mVoteUpCnt: TextView? = null
    private var mVoteDownCntContainer: LinearLayout? = null
    private var mVoteDownCnt: TextView? = null
    /**
     * Once commentsOnClick has installed a listener, setInfo leaves the comments button's listener
     * and visibility untouched.
     */
    private var commentListenerSet = false

    /**
     * Both flags are fixed at construction, because init() styles and looks up the views according
     * to them.
     */
    private var light = false
    private var mShowStats = false

    init {
        if (attrs != null) {
            // Index 0 and index 1 follow the attribute order declared in
            // R.styleable.ActionBarView, and an absent attribute gives false. When attrs is null,
            // as in the Info constructor, the bar is dark and has no stats.
            val array = context.obtainStyledAttributes(attrs, R.styleable.ActionBarView)
            light = array.getBoolean(0, false)
            mShowStats = array.getBoolean(1, false)
            array.recycle()
        }
        // Runs after the attributes are read, because every styling branch in init() depends on
        // light and mShowStats.
        init()
    }

    /**
     * The init block has already inflated the children when the body runs, so setInfo can find
     * every view.
     */
    constructor(context: Context, info: Info) : this(context, null) {
        setInfo(info)
    }

    /**
     * Packs the two models into a Bundle under the same keys that setInfo(Info) and the vote
     * methods read, then wraps it in ActionBarInfo.
     */
    fun setInfo(url: String, model: ActionBarModel, infoModel: ActionBarInfoModel) {
        val i = Bundle()
        i.putString("url", url)
        i.putInt("object_type", model.type)
        i.putInt("object_ext_type", model.extType)
        i.putInt("object_id", model.outerId)
        i.putString("object_url", model.objectUrl)
        i.putString("add_url", model.saveLink)
        i.putString("share_url", model.shareLink)
        i.putString("edit_url", model.editLink)
        i.putBoolean("liked", model.isLiked)
        i.putBoolean("disliked", model.isDisliked)
        i.putInt("views_cnt", infoModel.getViewCnt())
        i.putInt("share_cnt", infoModel.getShareCnt())
        i.putInt("likes", infoModel.getVoteUpCnt())
        i.putInt("dislikes", infoModel.getVoteDownCnt())
        i.putBoolean("hide_dislike", infoModel.hideDislike())
        setInfo(ActionBarInfo(i))
    }

    /**
     * Can be called before or after setInfo. Called after, it replaces the redirect listener.
     * Called before, it makes setInfo skip its comment block.
     */
    fun commentsOnClick(listener: View.OnClickListener?) {
        mCommentsButton?.setOnClickListener(listener)
        mCommentsButton?.visibility = VISIBLE
        commentListenerSet = true
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this
     * RelativeLayout and findViewById finds them. Each button's colours depend on light.
     */
    fun init() {
        LayoutInflater.from(context).inflate(R.layout.action_bar_view, this, true)

        mCommentsButton = findViewById(R.id.comments)
        if (light) {
            mCommentsButton?.setTextColor(R.color.button_view_gray)
            mCommentsButton?.setBackground(R.drawable.button_view_state_right)
        } else {
            mCommentsButton?.setTextColor(R.color.very_white)
            mCommentsButton?.setBackground(R.drawable.action_bar_button_dark)
        }

        mEditButton = findViewById(R.id.edit)
        if (light) {
            mEditButton?.setTextColor(R.color.button_view_gray)
            mEditButton?.setBackground(R.drawable.button_view_state_right)
        } else {
            mEditButton?.setTextColor(R.color.very_white)
            mEditButton?.setBackground(R.drawable.action_bar_button_dark)
        }

        mAddButton = findViewById(R.id.add)
        if (light) {
            mAddButton?.setTextColor(R.color.button_view_gray)
            mAddButton?.setBackground(R.drawable.button_view_state_right)
        } else {
            mAddButton?.setTextColor(R.color.very_white)
            mAddButton?.setBackground(R.drawable.action_bar_button_dark)
        }

        mCancelAddContainer = findViewById(R.id.cancel_add)
        mCancelAddText = findViewById(R.id.cancel_add_text)
        // Makes the links in the styled cancel text, set later in the copy callback, respond to
        // taps.
        mCancelAddText?.movementMethod = LinkMovementMethod.getInstance()
        mCancelAddButton = findViewById(R.id.cancel_add_button)

        mShareButton = findViewById(R.id.share)
        if (light) {
            mShareButton?.setTextColor(R.color.button_view_gray)
            mShareButton?.setBackground(R.drawable.button_view_state_right)
        } else {
            mShareButton?.setTextColor(R.color.very_white)
            mShareButton?.setBackground(R.drawable.action_bar_button_dark)
        }

        // The vote buttons get only a background here. setInfo chooses their text colour from the
        // liked and disliked state.
        mVoteUpButton = findViewById(R.id.vote_up)
        if (light) {
            mVoteUpButton?.setBackground(R.drawable.button_view_state_right)
        } else {
            mVoteUpButton?.setBackground(R.drawable.action_bar_button_dark)
        }

        mVoteDownContainer = findViewById(R.id.vote_down_container)
        mVoteDownButton = findViewById(R.id.vote_down)
        if (light) {
            mVoteDownButton?.setBackground(R.drawable.button_view_state)
        } else {
            mVoteDownButton?.setBackground(R.drawable.action_bar_button_dark)
        }

        // The counter views are looked up only in stats mode. Otherwise mViewCnt, mSharesCnt,
        // mVoteUpCnt, mVoteDownCnt and mVoteDownCntContainer stay null, so every use of them is
        // either behind an mShowStats check or a safe call.
        if (mShowStats) {
            findViewById<LinearLayout>(R.id.info_layout).visibility = VISIBLE

            mViewCnt = findViewById(R.id.views_cnt)
            // Drawables loaded from resources share state, so mutate() keeps this colour filter
            // off other users of ic_views. setBounds is required because setCompoundDrawables,
            // unlike its WithIntrinsicBounds variant, draws at the bounds given, here a 16dp
            // square.
            val viewDrawable = SpacesApp.d(R.drawable.ic_views).mutate()
            viewDrawable.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
            viewDrawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN)
            mViewCnt!!.setCompoundDrawables(viewDrawable, null, null, null)

            mSharesCnt = findViewById(R.id.shares_cnt)
            val shareDrawable = SpacesApp.d(R.drawable.ic_shared).mutate()
            shareDrawable.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
            shareDrawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN)
            mSharesCnt!!.setCompoundDrawables(shareDrawable, null, null, null)

            mVoteUpCnt = findViewById(R.id.vote_up_cnt)
            val voteUpDrawable = SpacesApp.d(R.drawable.ic_vote_up).mutate()
            voteUpDrawable.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
            voteUpDrawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN)
            mVoteUpCnt!!.setCompoundDrawables(voteUpDrawable, null, null, null)

            mVoteDownCnt = findViewById(R.id.vote_down_cnt)
            val voteDownDrawable = SpacesApp.d(R.drawable.ic_vote_down).mutate()
            voteDownDrawable.setBounds(0, 0, Toolkit.dpToPx(16), Toolkit.dpToPx(16))
            voteDownDrawable.colorFilter = PorterDuffColorFilter(SpacesApp.c(R.color.action_bar_info_icon), PorterDuff.Mode.SRC_IN)

            mVoteDownCnt!!.setCompoundDrawables(voteDownDrawable, null, null, null)
            mVoteDownCntContainer = findViewById(R.id.vote_down_cnt_container)
        }
    }

    /**
     * Applies an Info to every button, one block at a time: comments, edit, add, share, vote up,
     * vote down and stats. Each block shows or hides its button. The click listeners read mInfo
     * when clicked, so a later setInfo also redirects listeners that were installed earlier.
     */
    fun setInfo(info: Info?) {
        mInfo = info
        if (!commentListenerSet) {
            if (!TextUtils.isEmpty(info!!.getString("comment_url"))) {
                if (!mShowStats) {
                    // A count appears on the button only when stats are hidden and the count is
                    // above 0. With a count of 0, the button keeps whatever text it already had.
                    if (mInfo?.getInt("comments_cnt")!! > 0) mCommentsButton?.text = mInfo?.getInt("comments_cnt").toString()
                }
                mCommentsButton?.setOnClickListener { v -> MainActivity.redirectOnClick(v, mInfo?.getString("comment_url")!!) }
                mCommentsButton?.visibility = VISIBLE
            } else {
                mCommentsButton?.visibility = GONE
            }
        }

        if (!TextUtils.isEmpty(mInfo!!.getString("edit_url"))) {
            mEditButton?.setOnClickListener { v -> MainActivity.redirectOnClick(v, mInfo?.getString("edit_url")!!) }
            mEditButton?.visibility = VISIBLE
        } else {
            mEditButton?.visibility = GONE
        }

        // Only object type 6 is added by copying through FilesController, which enables the undo
        // row. Every other type opens CollectionsFragment with the type, the id and
        // object_ext_type.
        if (!TextUtils.isEmpty(mInfo?.getString("add_url"))) {
            if (mInfo?.getInt("object_type") == 6) {
                mAddButton!!.setOnClickListener {
                    // The button is disabled as soon as it is clicked and is enabled again only by
                    // the delete callback of the cancel button. After a copy that is not
                    // cancelled, it stays disabled.
                    mAddButton!!.isEnabled = false
                    val copyType = mInfo?.getInt("object_type") as Int
                    // The callback gets the new file id and a string, and that string is formatted
                    // into R.string.music_cancel_add. The UI changes are wrapped in
                    // SpacesApp.runUI.
                    FilesController.copy2me(0, 0, copyType, mInfo?.getInt("object_id")!!, "", true, callback = { id: Int, er: String ->
                        copiedFileId = id
                        SpacesApp.runUI {
                            mCancelAddContainer!!.visibility = VISIBLE
                            mCancelAddText!!.text = SpacTextUtils.styledLinks(SpacesApp.s(R.string.music_cancel_add, er))

                            mCancelAddButton!!.setOnClickListener {
                                // Deletes the copy with type 6, the type it was created with. On
                                // completion the button is enabled again and the undo row is
                                // hidden.
                                FilesController.delete(6, copiedFileId, object : Command() {
                                    override fun execute() {
                                        SpacesApp.runUI {
                                            mAddButton!!.isEnabled = true
                                            mCancelAddContainer!!.visibility = GONE
                                        }
                                    }
                                })
                            }
                        }
                    })
                }
            } else {
                mAddButton?.setOnClickListener { CollectionsFragment.setupAndShow(mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!, mInfo?.getInt("object_ext_type")!!) }
            }
            mAddButton?.visibility = VISIBLE
        } else {
            mAddButton?.visibility = GONE
        }

        // The share button appears when share_url is non-empty or canShare is true. Both get casts
        // are unchecked, so both keys need a boolean value.
        if (!TextUtils.isEmpty(mInfo?.getString("share_url")) || mInfo?.getBoolean("canShare") as Boolean) {
            // was_shared changes only the text colour and keeps the background the button already
            // had.
            if (mInfo?.getBoolean("was_shared") as Boolean) {
                mShareButton?.setTextColor(R.color.action_bar_like)
            } else if (light) {
                mShareButton?.setTextColor(R.color.button_view_gray)
                mShareButton?.setBackground(R.drawable.button_view_state_right)
            } else {
                mShareButton?.setTextColor(R.color.very_white)
                mShareButton?.setBackground(R.drawable.action_bar_button_dark)
            }
            mShareButton?.setOnClickListener {
                // Prefers object_url and falls back to url. Each occurrence of Const.getHost() is
                // replaced by InfoModel.instance.siteDomain before the url is passed on. A null
                // url is passed through as it is.
                var url = mInfo?.getString("object_url")
                if (url == null) url = mInfo?.getString("url")
                if (url != null) {
                    url = url.replace(Const.getHost(), InfoModel.instance.siteDomain!!)
                }
                ShareFragment.startSystemShare(mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!, url)
            }
            mShareButton?.visibility = VISIBLE
        } else {
            mShareButton?.visibility = GONE
        }

        if (!mShowStats) {
            if (mInfo?.getInt("likes")!! > 0) mVoteUpButton?.text = mInfo?.getInt("likes").toString()
        }
        // Signed-in users get an enabled button whose colour shows whether they have liked. Other
        // users see the button disabled and in the inactive colour, with the count still shown.
        if (AppAccountManager.instance.isAuth) {
            if (light) {
                if (mInfo?.getBoolean("liked") as Boolean) {
                    mVoteUpButton?.setTextColor(R.color.action_bar_like)
                } else {
                    mVoteUpButton?.setTextColor(R.color.button_view_gray)
                }
            } else {
                if (mInfo?.getBoolean("liked") as Boolean) {
                    mVoteUpButton?.setTextColor(R.color.action_bar_dark_vote)
                } else {
                    mVoteUpButton?.setTextColor(R.color.very_white)
                }
            }
            // Clicks are dropped while voteInProgress is set. Of the three callbacks, the first
            // sets the flag and posts ACTION_LIKE, the second clears it and posts ACTION_DELETE_LIKE to
            // reverse that like, and the third only clears it.
            mVoteUpButton?.setOnClickListener {
                // The flag is checked before VoteController is called, so clicks are dropped while
                // it is set, on this button and also on the down-vote button.
                if (voteInProgress) return@setOnClickListener
                if (mInfo?.getBoolean("liked") as Boolean) {
                    // When already liked, the same scheme runs in reverse: ACTION_DELETE_LIKE removes the like and
                    // ACTION_LIKE restores it.
                    VoteController.delete(mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!, object : Command() {
                        override fun execute() {
                            voteInProgress = true
                            Observation.instance.post(Observation.ACTION_DELETE_LIKE, mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!)
                        }
                    }, object : Command() {
                        override fun execute() {
                            voteInProgress = false
                            Observation.instance.post(Observation.ACTION_LIKE, mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!)
                        }
                    }, object : Command() {
                        override fun execute() {
                            voteInProgress = false
                        }
                    })
                } else {
                    // The callbacks passed here are used in the same three-way way as in the
                    // delete branch above.
                    VoteController.like(mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!, object : Command() {
                        override fun execute() {
                            voteInProgress = true
                            Observation.instance.post(Observation.ACTION_LIKE, mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!)
                        }
                    }, object : Command() {
                        override fun execute() {
                            voteInProgress = false
                            Observation.instance.post(Observation.ACTION_DELETE_LIKE, mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!)
                        }
                    }, object : Command() {
                        override fun execute() {
                            voteInProgress = false
                        }
                    })
                }
            }
            // The button is set visible and enabled again on every setInfo, which undoes the state
            // from an earlier signed-out call.
            mVoteUpButton?.visibility = VISIBLE
            mVoteUpButton?.isEnabled = true
        } else {
            mVoteUpButton?.visibility = VISIBLE
            mVoteUpButton?.isEnabled = false
            mVoteUpButton?.setTextColorUno(R.color.action_bar_inactive)
        }

        // In light mode the whole down-vote container is hidden, while in dark mode only the
        // button is hidden. Stats mode also hides the dislike counter.
        if (mInfo?.getBoolean("hide_dislike") as Boolean) {
            if (light) mVoteDownContainer?.visibility = GONE
            else mVoteDownButton?.visibility = GONE

            if (mShowStats) mVoteDownCntContainer?.visibility = GONE
        } else {
            if (!mShowStats) {
                // Shows the same count that the stats counter shows, placed on the button when
                // stats are hidden, and only when it is above 0.
                if (mInfo?.getInt("dislikes")!! > 0) mVoteDownButton?.text = mInfo?.getInt("dislikes").toString()
            }
            if (AppAccountManager.instance.isAuth) {
                if (light) {
                    if (mInfo?.getBoolean("disliked") as Boolean) {
                        mVoteDownButton?.setTextColor(R.color.action_bar_dislike)
                    } else {
                        mVoteDownButton?.setTextColor(R.color.button_view_gray)
                    }
                } else {
                    if (mInfo?.getBoolean("disliked") as Boolean) {
                        mVoteDownButton?.setTextColor(R.color.action_bar_dark_vote)
                    } else {
                        mVoteDownButton?.setTextColor(R.color.very_white)
                    }
                }
                // The down-vote button mirrors the up-vote button, using ACTION_DISLIKE for a dislike and ACTION_DELETE_DISLIKE
                // for its removal.
                mVoteDownButton?.setOnClickListener {
                    if (voteInProgress) return@setOnClickListener
                    if (mInfo?.getBoolean("disliked") as Boolean) {
                        VoteController.delete(mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!, object : Command() {
                            override fun execute() {
                                voteInProgress = true
                                Observation.instance.post(Observation.ACTION_DELETE_DISLIKE, mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!)
                            }
                        }, object : Command() {
                            override fun execute() {
                                voteInProgress = false
                                Observation.instance.post(Observation.ACTION_DISLIKE, mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!)
                            }
                        }, object : Command() {
                            override fun execute() {
                                voteInProgress = false
                            }
                        })
                    } else {
                        VoteController.dislike(mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!, object : Command() {
                            override fun execute() {
                                voteInProgress = true
                                Observation.instance.post(Observation.ACTION_DISLIKE, mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!)
                            }
                        }, object : Command() {
                            override fun execute() {
                                voteInProgress = false
                                Observation.instance.post(Observation.ACTION_DELETE_DISLIKE, mInfo?.getInt("object_type")!!, mInfo?.getInt("object_id")!!)
                            }
                        }, object : Command() {
                            override fun execute() {
                                voteInProgress = false
                            }
                        })
                    }
                }
                // As with up-votes, a signed-out user sees the button but cannot press it.
                mVoteDownButton?.visibility = VISIBLE
                mVoteDownButton?.isEnabled = true
            } else {
                mVoteDownButton?.visibility = VISIBLE
                mVoteDownButton?.isEnabled = false
                mVoteDownButton?.setTextColorUno(R.color.action_bar_inactive)
            }
        }

        // Unlike the button labels, the stats counters are always written, so a count of 0 shows
        // as "0".
        if (mShowStats) {
            mViewCnt?.text = mInfo?.getInt("views_cnt").toString()
            mSharesCnt?.text = mInfo?.getInt("share_cnt").toString()
            mVoteUpCnt?.text = mInfo?.getInt("likes").toString()
            mVoteDownCnt?.text = mInfo?.getInt("dislikes").toString()
        }
    }

    /**
     * Counts one like and clears any dislike, so the two can never both be set. For example, with
     * likes 3, dislikes 1 and disliked true, the result is likes 4, dislikes 0, liked true and
     * disliked false. Both counts are written to whichever view mShowStats selects.
     */
    fun like() {
        // Returns early when already liked, so a repeated ACTION_LIKE, such as the one this bar
        // receives from its own post, never counts twice.
        if (mInfo?.getBoolean("liked") as Boolean) return

        mInfo?.setInt("likes", mInfo?.getInt("likes")?.plus(1) as Int)
        mInfo?.setBoolean("liked", true)

        if (!mShowStats) {
            mVoteUpButton!!.text = mInfo?.getInt("likes").toString()
        } else {
            mVoteUpCnt!!.text = mInfo?.getInt("likes").toString()
        }

        // The liked colour depends on the theme, matching the colours setInfo uses for a liked
        // item.
        if (light) mVoteUpButton!!.setTextColor(R.color.action_bar_like)
        else mVoteUpButton!!.setTextColor(R.color.action_bar_dark_vote)

        if (mInfo?.getBoolean("disliked") as Boolean) {
            mInfo?.setInt("dislikes", mInfo?.getInt("dislikes")?.minus(1) as Int)
            mInfo?.setBoolean("disliked", false)

            if (!mShowStats) {
                mVoteDownButton!!.text = mInfo?.getInt("dislikes").toString()
            } else {
                mVoteDownCnt!!.text = mInfo?.getInt("dislikes").toString()
            }

            if (light) mVoteDownButton!!.setTextColor(R.color.button_view_gray)
            else mVoteDownButton!!.setTextColor(R.color.very_white)
        }
    }

    /**
     * Mirrors like(). With dislikes 0, likes 2 and liked true, the result is dislikes 1, likes 1,
     * disliked true and liked false.
     */
    fun dislike() {
        if (mInfo?.getBoolean("disliked") as Boolean) return

        mInfo?.setInt("dislikes", mInfo?.getInt("dislikes")?.plus(1) as Int)
        mInfo?.setBoolean("disliked", true)

        if (!mShowStats) {
            mVoteDownButton!!.text = mInfo?.getInt("dislikes").toString()
        } else {
            mVoteDownCnt!!.text = mInfo?.getInt("dislikes").toString()
        }

        // The disliked colour depends on the theme, matching the colours setInfo uses for a
        // disliked item.
        if (light) mVoteDownButton!!.setTextColor(R.color.action_bar_dislike)
        else mVoteDownButton!!.setTextColor(R.color.action_bar_dark_vote)

        if (mInfo?.getBoolean("liked") as Boolean) {
            mInfo?.setInt("likes", mInfo?.getInt("likes")?.minus(1) as Int)
            mInfo?.setBoolean("liked", false)

            if (!mShowStats) {
                mVoteUpButton!!.text = mInfo?.getInt("likes").toString()
            } else {
                mVoteUpCnt!!.text = mInfo?.getInt("likes").toString()
            }

            if (light) mVoteUpButton!!.setTextColor(R.color.button_view_gray)
            else mVoteUpButton!!.setTextColor(R.color.very_white)
        }
    }

    /**
     * Does nothing unless the item is liked, so a repeated ACTION_DELETE_LIKE decrements only
     * once. For example, likes 1 becomes 0, and the button text then becomes "" instead of "0",
     * matching setInfo, which shows no count at 0.
     */
    fun deleteLike() {
        if (!(mInfo?.getBoolean("liked") as Boolean)) return

        mInfo?.setBoolean("liked", false)
        mInfo?.setInt("likes", mInfo?.getInt("likes")?.minus(1) as Int)

        if (!mShowStats) {
            mVoteUpButton?.text = if (mInfo?.getInt("likes") as Int > 0) mInfo?.getInt("likes").toString() else ""
        } else {
            mVoteUpCnt?.text = mInfo?.getInt("likes").toString()
        }

        if (light) mVoteUpButton?.setTextColor(R.color.button_view_gray)
        else mVoteUpButton?.setTextColor(R.color.very_white)
    }

    /**
     * Mirrors deleteLike() for dislikes. For example, dislikes 2 becomes 1 and disliked becomes
     * false.
     */
    fun deleteDislike() {
        if (!(mInfo?.getBoolean("disliked") as Boolean)) return

        mInfo?.setBoolean("disliked", false)
        mInfo?.setInt("dislikes", mInfo?.getInt("dislikes")?.minus(1) as Int)

        if (!mShowStats) {
            mVoteDownButton?.text = if (mInfo?.getInt("dislikes") as Int > 0) mInfo?.getInt("dislikes").toString() else ""
        } else {
            mVoteDownCnt?.text = mInfo?.getInt("dislikes").toString()
        }

        if (light) mVoteDownButton?.setTextColor(R.color.button_view_gray)
        else mVoteDownButton?.setTextColor(R.color.very_white)
    }

    /**
     * Registers this view for the four actions that onAction handles. Posts made before the view
     * is attached are not delivered to it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Vote events: like, dislike and the removal of each
        Observation.instance.addListener(this, Observation.ACTION_LIKE)
        Observation.instance.addListener(this, Observation.ACTION_DISLIKE)
        Observation.instance.addListener(this, Observation.ACTION_DELETE_LIKE)
        Observation.instance.addListener(this, Observation.ACTION_DELETE_DISLIKE)
    }

    /**
     * Unregisters the same four actions, so the Observation singleton no longer calls this view,
     * or holds it, once it is detached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Observation.instance.removeListener(this, Observation.ACTION_LIKE)
        Observation.instance.removeListener(this, Observation.ACTION_DISLIKE)
        Observation.instance.removeListener(this, Observation.ACTION_DELETE_LIKE)
        Observation.instance.removeListener(this, Observation.ACTION_DELETE_DISLIKE)
    }

    /**
     * Expects args[0] to be the object type and args[1] the object id, in the order the vote
     * handlers post them. The casts run before the null check, so other argument shapes throw even
     * when no Info is set.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        val objType = args[0] as Int
        val objId = args[1] as Int
        if (mInfo == null) return

        // Both the id and the type must match. Bars showing other objects ignore the event, while
        // every bar showing this object, including the one that was clicked, applies it. The
        // changes run through SpacesApp.runUI.
        if (mInfo!!.getInt("object_id") == objId) {
            if (mInfo!!.getInt("object_type") == objType) {
                when (id) {
                    Observation.ACTION_LIKE -> SpacesApp.runUI { like() }
                    Observation.ACTION_DISLIKE -> SpacesApp.runUI { dislike() }
                    Observation.ACTION_DELETE_LIKE -> SpacesApp.runUI { deleteLike() }
                    Observation.ACTION_DELETE_DISLIKE -> SpacesApp.runUI { deleteDislike() }
                }
            }
        }
    }
}
