/*
 * Keeps a dialog toolbar's title, subtitle and avatar in step with one ContactModel and with live
 * events from Observation. Typing notifications that match the contact become START_TYPING
 * messages on TypingHandler. That handler shows the typing text and blink, then restores the
 * normal subtitle once TYPING_DELAY passes with no new typing event. Talk title changes rewrite
 * the title, the avatar and the contact's own fields. The owner must call onDestroy when done, so
 * that the instance is removed from Observation.
 */
package com.mt.app.spaces.activities.mail_dialog.utils

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.AnimationTools
import com.mt.app.spaces.classes.Observation
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.consts.UserConst
import com.mt.app.spaces.models.mail.ContactModel
import com.mt.app.spaces.models.user.SessionUserModel
import com.mt.app.spaces.views.AvatarView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.lang.ref.WeakReference
import java.util.Locale

class DialogToolbarUpdater(mToolbar: Toolbar, val contact: ContactModel) : Observation.OnActionListener {
    private val mSubtitleView: TextView = mToolbar.findViewById(R.id.subtitle)
    val titleView: TextView = mToolbar.findViewById(R.id.title)
    val avatarView: AvatarView = mToolbar.findViewById(R.id.avatar)
    /**
     * Handler() binds to the Looper of the thread that constructs the updater, so that thread must
     * have one.
     */
    private val mHandler: TypingHandler = TypingHandler(this)
    /**
     * Starts as the empty-avatar drawable and is replaced by every bitmap that loads successfully.
     */
    private var mAvatarIcon: Drawable? = null
    var isTyping: Boolean = false
        private set
    /**
     * Guards the blink animation so it is started and cleared only once per change of typing
     * state.
     */
    private var mShowTyping: Boolean = false
    private val mAvatarTarget: Target
    val handler: Handler
        get() = mHandler
    @JvmName("obtainHandler") fun getHandler() = handler
    var typingName: String? = null
        private set

    // Shows the typing state and resets the subtitle after TYPING_DELAY without new typing events
    class TypingHandler(updater: DialogToolbarUpdater) : Handler() {
        /**
         * A weak reference means delayed STOP_TYPING messages do not keep a discarded updater
         * reachable; once it is collected, messages are dropped.
         */
        private var updaterRef: WeakReference<DialogToolbarUpdater>

        init {
            updaterRef = WeakReference(updater)
        }

        override fun handleMessage(msg: Message) {
            val updater: DialogToolbarUpdater = updaterRef.get() ?: return
            when (msg.what) {
                START_TYPING -> {
                    // Cancelling the pending stop restarts the timer: typing events at 0 ms and
                    // 3000 ms revert the subtitle at 8000 ms, not at 5000 ms.
                    removeMessages(STOP_TYPING)
                    updater.isTyping = true
                    // For non-talk contacts this is an empty string, set in onAction, which leads
                    // to the plain typing text.
                    val name: String? = msg.data.getString("name")
                    updater.typingName = name
                    SpacesApp.runUI { updater.updateSubtitleWriting(name) }
                    sendEmptyMessageDelayed(STOP_TYPING, TYPING_DELAY)
                }
                STOP_TYPING -> {
                    updater.isTyping = false
                    // Talk dialogs fall back to the stored talk subtitle; otherwise the subtitle
                    // is rebuilt from the contact's current online state, last time and gender.
                    if (updater.contact.isTalk) {
                        SpacesApp.runUI({ updater.updateTalkSubtitle() })
                    } else {
                        SpacesApp.runUI {
                            updater.updateSubtitle(
                                updater.contact.isOnline,
                                updater.contact.getLastTime(),
                                updater.contact.gender
                            )
                        }
                    }
                }
            }
        }

        companion object {
            const val START_TYPING: Int = 0
            const val STOP_TYPING: Int = 1
            const val TYPING_DELAY: Long = 5000
        }
    }

    init {
        avatarView.setSquare(2.toByte())
        avatarView.setOnline(contact.isOnline)
        mAvatarIcon = SpacesApp.d(R.drawable.ic_empava)
        // Picasso holds targets only weakly, so the target is kept in a field to stay alive until
        // the load finishes.
        mAvatarTarget = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                avatarView.setImageBitmap(bitmap)
                mAvatarIcon = BitmapDrawable(SpacesApp.getInstance().getResources(), bitmap)
            }

            // A failed load leaves whatever image the avatar already shows.
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }
        if (!TextUtils.isEmpty(contact.avatar)) {
            loadAvatar(contact.avatar)
        }
        // Only talk dialogs listen for title changes; every dialog listens for typing events.
        if (contact.isTalk) {
            avatarView.setContentDescription(contact.name)
            Observation.getInstance().addListener(this, Observation.TALK_TITLE_CHANGE)
        }
        Observation.getInstance().addListener(this, Observation.ACTION_IN_TYPING)
    }

    private fun hideTypingIcon() {
        if (!mShowTyping) return
        mSubtitleView.clearAnimation()
        mShowTyping = false
    }

    private fun loadAvatar(avatar: String) {
        SpacesApp.loadPictureWithCommand(avatar, mAvatarTarget)
    }

    private fun showTypingIcon() {
        if (mShowTyping) return
        mSubtitleView.startAnimation(AnimationTools.blink())
        mShowTyping = true
    }

    /**
     * ACTION_IN_TYPING args are outer id, name and talk id; TALK_TITLE_CHANGE args are id, title
     * and avatar.
     */
    override fun onAction(id: Int, vararg args: Any?) {
        when (id) {
            Observation.ACTION_IN_TYPING -> {
                val outerId: Int = args[0] as Int
                val talkId: Int = args[2] as Int
                // A zero id never matches. For example, outerId 0 with talkId 7 matches only when
                // contact.talkId is 7.
                if (outerId != 0 && outerId == contact.outerId || talkId != 0 && talkId == contact.talkId) {
                    val name: String = args[1] as String
                    val bundle: Bundle = Bundle()
                    val message: Message = Message()
                    message.what = TypingHandler.START_TYPING
                    bundle.putString("name", if (contact.isTalk) name else "")
                    message.data = bundle
                    mHandler.sendMessage(message)
                }
            }

            Observation.TALK_TITLE_CHANGE -> {
                // The event's id is compared with contact.outerId, not with talkId.
                if (args[0] as Int == contact.outerId) {
                    val title: String = args[1] as String
                    val avatar: String = args[2] as String
                    // Parses the title as HTML for display and updates the contact, so later reads
                    // of its name and avatar see the new values.
                    SpacesApp.runUI({
                        titleView.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        loadAvatar(avatar)
                        contact.name = title
                        contact.avatar = avatar
                    })
                }
            }
        }
    }

    /**
     * Until this runs, Observation keeps this listener registered and keeps delivering events to
     * it.
     */
    fun onDestroy() {
        Observation.getInstance().removeListener(this)
    }

    /**
     * External, system and sync contacts get no subtitle. Talks ignore the arguments. Otherwise
     * the result is the online text, or the gendered "was online" text plus the normalized date
     * when lastTime > 0, or an empty string when lastTime is 0.
     */
    fun updateSubtitle(isOnline: Boolean, lastTime: Int, gender: Byte) {
        if (contact.isExternal || contact.isSystem || contact.isSync) {
            mSubtitleView.text = null
            return
        }
        if (contact.isTalk) {
            mSubtitleView.text = contact.talkSubtitle
        } else {
            mSubtitleView.setText(
                if (isOnline) SpacesApp.s(R.string.online_loc) else if (lastTime > 0) SpacesApp.s(
                    if (gender.toInt() == UserConst.GENDER.FEMALE) R.string.was_fem_online else R.string.was_online
                ) +
                        " " + Toolkit.normalizeDate(lastTime, true) else ""
            )
        }
        hideTypingIcon()
        if (!contact.isTalk) avatarView.setOnline(isOnline)
    }

    /**
     * Events carrying the session user's own name are ignored. A non-empty name yields "name
     * typing" in lowercase; an empty name shows the typing string alone. For non-talk contacts the
     * avatar is marked online while they type.
     */
    fun updateSubtitleWriting(name: String?) {
        val mine: SessionUserModel = SpacesApp.getInstance().user!!
        if (mine.name == name) return
        if (!TextUtils.isEmpty(name)) mSubtitleView.text = name + " " + SpacesApp.s(R.string.typing)
            .lowercase(Locale.getDefault()) else mSubtitleView.text = SpacesApp.s(R.string.typing)
        showTypingIcon()
        if (!contact.isTalk) avatarView.setOnline(true)
    }

    fun updateTalkSubtitle() {
        mSubtitleView.text = contact.talkSubtitle
        hideTypingIcon()
    }
}
