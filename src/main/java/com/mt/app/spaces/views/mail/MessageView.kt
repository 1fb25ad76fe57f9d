/*
 * Renders one mail message as a chat bubble. setModel fills in the talker header, the text, any
 * attachments, share or nested reply, the time, the read or delivered mark and the status icon,
 * and places each piece with RelativeLayout rules. The text is prepared on a background thread and
 * set back on the UI thread. The time's final placement is then posted so that it runs once real
 * widths are known. onTouchEvent hit-tests the text area to fire link spans by hand.
 * thisIsTextareaReply has to be called before setModel, because setModel reads that flag to switch
 * to a compact single-line reply mode.
 */
package com.mt.app.spaces.views.mail

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Selection
import android.text.Spannable
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.models.mail.MessageModel
import com.mt.app.spaces.views.author.AuthorUserView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.UpdateDrawableTextView
import java.lang.ref.WeakReference

class MessageView(context: Context) : RelativeLayout(context) {
    private var mAll: RelativeLayout
    /**
     * Property initializers run in textual order, so this inflation must happen before the
     * findViewById initializers below and before the init block; all of them look up views inside
     * the inflated layout.
     */
    private var mMessageContainer: RelativeLayout = inflate(context, R.layout.message_view, this).findViewById(R.id.message)
    private var talkerView: AuthorUserView
    private var textView: UpdateDrawableTextView
    private var objectsContainer: LinearLayout = findViewById(R.id.objects_container)
    private var timeContainer: LinearLayout = findViewById(R.id.time_container)
    private var timeView: TextView = findViewById(R.id.time)
    private var statusImage: AppCompatImageView = findViewById(R.id.status)
    private var readImage: AppCompatImageView = findViewById(R.id.read_status)
    private var moreDetailsButton: ButtonView
    private var mMessage: MessageModel? = null
    /**
     * Set only by thisIsTextareaReply; setModel reads it to drop attachments, shares and nested
     * replies and to show single-line text.
     */
    private var isTextareaReply = false
    /**
     * Name passed to the talker listener; it is empty when the model has no talker.
     */
    private var talker = ""

    /**
     * Held weakly so that this view does not keep the listener alive; the click lambda in init
     * checks get() before calling it.
     */
    var talkerClickListener: WeakReference<TalkerClickListener>? = null
        private set

    /**
     * Link clicks are handled here rather than by the TextView, which is made non-clickable in
     * init. X and y are both shifted into the TextView's coordinates.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val message = mMessage?.preparedText
        var msg: Spannable? = null
        if (message is Spannable) {
            msg = message
        }
        // Forward touches on links inside the message text to their spans
        if (mMessage != null && msg != null && event.x > mAll.left + mMessageContainer.left + textView.left &&
                event.x < mAll.left + mMessageContainer.left + textView.right &&
                event.y > mAll.top + mMessageContainer.top + textView.top &&
                event.y < mAll.top + mMessageContainer.top + textView.bottom) {

            // Converts the event into text-view coordinates by subtracting each nested left
            // offset. For example, with mAll.left 0, container left 16, text left 8 and event.x
            // 100, x becomes 76.
            val x = event.x - mMessageContainer.left - textView.left - mAll.left
            val y = event.y - mMessageContainer.top - textView.top - mAll.top
            val offset = textView.getOffsetForPosition(x, y)
            // A zero-length range at the character offset returns the spans that cover that
            // character; only the first one is used below.
            val link = msg.getSpans(offset, offset, ClickableSpan::class.java)

            if (link.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(this)
                } else if (action == MotionEvent.ACTION_DOWN) {
                    // On press, the span's range is selected as visual feedback; returning true
                    // then keeps the gesture here, so the matching ACTION_UP arrives and fires
                    // onClick.
                    Selection.setSelection(msg, msg.getSpanStart(link[0]), msg.getSpanEnd(link[0]))
                }
                return true
            }
        }
        // Touches outside the text, or on plain text, get the default RelativeLayout handling.
        return super.onTouchEvent(event)
    }


    fun setModel(model: MessageModel) {
        // Read from the passed model rather than mMessage, so the name is set even if the reply
        // clone below fails.
        talker = model.mTalker?.name ?: ""

        if (isTextareaReply) {
            // In reply mode, prepared text is overwritten on a copy so the caller's model keeps
            // its own text; if cloning yields null the view is left as it was.
            mMessage = model.cloneOrNull()
            if (mMessage == null) return
            mMessage!!.setPreparedText(mMessage!!.singleLineText)
        } else {
            mMessage = model
        }

        // When needTalker is true, mTalker is asserted non-null; the text is indented by 4 dp so
        // that it does not touch the header.
        if (model.needTalker()) {
            val talkerModel = model.mTalker!!
            talkerView.setModel(talkerModel)
            talkerView.visibility = VISIBLE
            textView.setPadding(Toolkit.dpToPx(4), 0, 0, 0)
        } else {
            talkerView.visibility = GONE
            textView.setPadding(0, 0, 0, 0)
        }

        if (!TextUtils.isEmpty(model.getFullText())) {
            moreDetailsButton.visibility = VISIBLE
            // Tapping swaps the short text for the prepared full text and hides the button, so it
            // works only once per bind.
            moreDetailsButton.setOnClickListener {
                val text = Toolkit.prepareTextForView(model.getPreparedFullText(textView), textView)
                textView.text = text
                moreDetailsButton.visibility = GONE
            }
        } else {
            moreDetailsButton.visibility = GONE
        }

        // The objects container sits under the button when the button is shown, and under the text
        // otherwise.
        val objectContainerParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (moreDetailsButton.visibility == VISIBLE)
            objectContainerParams.addRule(BELOW, R.id.more_details)
        else
            objectContainerParams.addRule(BELOW, R.id.text)

        objectsContainer.layoutParams = objectContainerParams
        // Cleared on each bind because the view can be rebound to another model.
        objectsContainer.removeAllViews()

        var needObjectsContainer = false

        if (!isTextareaReply && (mMessage!!.attachments!!.isNotEmpty() || mMessage!!.externalAttachmentList!!.isNotEmpty())) {
            val attachmentsView = mMessage!!.getAttachmentsView(context)
            // Each child is detached from any earlier parent before adding, since a view can have
            // only one parent.
            Toolkit.deleteViewFromParent(attachmentsView)
            objectsContainer.addView(attachmentsView)
            needObjectsContainer = true
        }

        if (!isTextareaReply && mMessage?.shareModel != null) {
            val shareView = mMessage!!.getShareView(context)
            Toolkit.deleteViewFromParent(shareView)
            objectsContainer.addView(shareView)
            needObjectsContainer = true
        }

        val reply = mMessage!!.getReply()
        if (!isTextareaReply && reply != null) {
            // A nested MessageView renders the quoted reply by calling setModel recursively.
            val replyView = MessageView(context)
            replyView.setModel(reply)
            Toolkit.deleteViewFromParent(replyView)
            objectsContainer.addView(replyView)
            needObjectsContainer = true
        }

        // Cleared first so that the previous model's text is not shown while the new text is
        // prepared in the background.
        textView.text = ""
        textView.visibility = VISIBLE

        SpacesApp.runBackground {
            val toShow = mMessage?.getPreparedText(null)
            val text = Toolkit.prepareTextForView(toShow!!, textView)

            SpacesApp.runUI {
                if (!TextUtils.isEmpty(text)) {
                    textView.text = text
                    textView.visibility = VISIBLE
                } else {
                    textView.visibility = GONE
                }

                // Place the time below the content once the real sizes are known
                timeContainer.post {
                    if (needObjectsContainer) {
                        val timeParams1 = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        timeParams1.addRule(BELOW, R.id.objects_container)
                        // The time is aligned to the right edge of whichever block is wider, text
                        // or objects.
                        if (objectsContainer.width > textView.width) {
                            timeParams1.addRule(ALIGN_RIGHT, R.id.objects_container)
                        } else {
                            timeParams1.addRule(ALIGN_RIGHT, R.id.text)
                        }
                        timeParams1.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(4), 0, 0)
                        timeContainer.layoutParams = timeParams1
                    } else {
                        val lineCount = timeView.lineCount

                        // Keeps the right-of-text placement set synchronously below when the time
                        // fits beside the text. For example, with container 300, text 200 and time
                        // 80, the free space is 100 ≥ 80; the time must also be one line and at
                        // least as wide as readImage's right edge.
                        if ((mMessageContainer.width - textView.width >= timeContainer.width) && lineCount <= 1 && timeContainer.width >= readImage.right) {
                            return@post
                        }

                        // Otherwise the time drops beneath the text, right-aligned to it.
                        val timeParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        timeParams.addRule(BELOW, R.id.text)
                        timeParams.addRule(ALIGN_RIGHT, R.id.text)
                        timeParams.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(4), 0, 0)
                        timeContainer.layoutParams = timeParams
                    }
                }
            }
        }


        objectsContainer.visibility = if (needObjectsContainer) VISIBLE else GONE

        // Reduces to: the time is hidden only for an outgoing message that is still sending.
        if (mMessage!!.isReceived || (!mMessage!!.isReceived && !mMessage!!.isSending)) {
            timeView.text = mMessage!!.dateString
            timeView.visibility = VISIBLE
        } else {
            timeView.visibility = GONE
        }

        // Default placement beside the text, applied right away; the posted block above may
        // replace it after layout.
        if (!needObjectsContainer) {
            val timeParams =
                LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            timeParams.addRule(ALIGN_BOTTOM, R.id.text)
            timeParams.addRule(RIGHT_OF, R.id.text)
            timeParams.setMargins(Toolkit.dpToPx(4), Toolkit.dpToPx(4), 0, 0)
            timeContainer.layoutParams = timeParams
        }

        // Replies and the textarea reply use the reply background whether sent or received; other
        // messages differ by direction.
        val drawable: Drawable?
        if (mMessage!!.isReceived) {
            drawable = if (mMessage!!.isReply || isTextareaReply)
                SpacesApp.d(R.drawable.message_reply_background)
            else
                SpacesApp.d(R.drawable.mail_message_background)
        } else {
            drawable = if (mMessage!!.isReply || isTextareaReply)
                SpacesApp.d(R.drawable.message_reply_background)
            else
                SpacesApp.d(R.drawable.mail_my_message_background)
        }



        mMessageContainer.background = drawable

        val messageParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Only top-level messages are pushed to a side: received messages go left and sent
        // messages go right.
        if (!isTextareaReply) {
            if (!mMessage!!.isReply) {
                if (mMessage!!.isReceived)
                    messageParams.addRule(ALIGN_PARENT_LEFT)
                else
                    messageParams.addRule(ALIGN_PARENT_RIGHT)
            }
        }

        mMessageContainer.layoutParams = messageParams

        // Read mark: if not unread, the read icon; if unread and already sent, the delivered icon;
        // while sending, nothing.
        if (!isTextareaReply && !mMessage!!.isReply && mMessage != null) {
            if (!mMessage!!.isUnread) {
                readImage.setImageDrawable(readDrawable)
                readImage.visibility = VISIBLE
            } else {
                if (!mMessage!!.isSending) {
                    readImage.setImageDrawable(deliveredDrawable)
                    readImage.visibility = VISIBLE
                } else {
                    readImage.visibility = GONE
                }
            }
        } else {
            readImage.visibility = GONE
        }

        // Top-level messages fill the width so that the parent-alignment rules above have room to
        // act.
        if (!isTextareaReply && !mMessage!!.isReply) {
            mAll.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            mAll.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Favorite takes priority over sending, and sending over error; only one icon is shown.
        var needStatus = false

        if (mMessage?.isFavorite == true) {
            needStatus = true
            statusImage.setImageDrawable(favDrawable)
        } else if (mMessage?.isSending == true) {
            needStatus = true
            statusImage.setImageDrawable(SpacesApp.d(R.drawable.spinner_white_16))
        } else if (mMessage!!.isError) {
            needStatus = true
            statusImage.setImageDrawable(errorDrawable)
        }

        if (needStatus) {
            statusImage.visibility = VISIBLE
            val imgParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The icon sits on the bubble's inner side: right of received messages and left of
            // sent ones, aligned to the bubble bottom.
            if (mMessage!!.isReceived) {
                imgParams.addRule(RIGHT_OF, R.id.message)
                imgParams.marginStart = Toolkit.dpToPx(4)
            } else {
                imgParams.addRule(LEFT_OF, R.id.message)
                imgParams.marginEnd = Toolkit.dpToPx(4)
            }
            imgParams.bottomMargin = Toolkit.dpToPx(2)
            imgParams.addRule(ALIGN_BOTTOM, R.id.message)
            statusImage.layoutParams = imgParams
        } else {
            statusImage.visibility = GONE
        }
    }

    /**
     * Requires a prior setModel, since it reads mMessage. The margin is given in dp and applied as
     * padding on the side away from the bubble.
     */
    fun setRootMargin(margin: Int) {
        if (mMessage!!.isReceived)
            setPadding(0, 0, Toolkit.dpToPx(margin), 0)
        else
            setPadding(Toolkit.dpToPx(margin), 0, 0, 0)

    }

    fun setTalkerClickListener(listener: TalkerClickListener?) {
        // Even a null listener is wrapped, so talkerClickListener stays non-null after this call.
        talkerClickListener = WeakReference(listener)
    }

    fun setTalkerClickListener(listener: WeakReference<TalkerClickListener>?) {
        talkerClickListener = listener
    }

    /**
     * Has effect only on a later setModel call; it cannot be turned off again.
     */
    fun thisIsTextareaReply() {
        isTextareaReply = true
    }

    interface TalkerClickListener {
        fun onTalkerClick(talker: String)
    }

    init {
        talkerView = findViewById(R.id.talker)
        talkerView.removeLeftPadding()
        // Reports the talker field at the time of the click, so it follows the latest setModel.
        talkerView.clickAction = {
            if (talkerClickListener?.get() != null)
                talkerClickListener!!.get()!!.onTalkerClick(talker)
        }
        textView = findViewById(R.id.text)
        // Non-clickable so that touches fall through to this view's onTouchEvent, which dispatches
        // link clicks itself.
        textView.isClickable = false
        textView.isLongClickable = false
        mAll = findViewById(R.id.all)
        moreDetailsButton = findViewById(R.id.more_details)
        moreDetailsButton.setTextSize(R.dimen.subtitle_text_size)
        moreDetailsButton.setTextColor(R.color.blue_to_black)
        moreDetailsButton.makeThinner()

        talkerClickListener = WeakReference(null)

        // The icons are loaded once and shared by every instance; only readDrawable is checked,
        // because all four are set together.
        if (readDrawable == null) {
            readDrawable = SpacesApp.d(R.drawable.ic_delread)
            deliveredDrawable = SpacesApp.d(R.drawable.ic_delivered)
            errorDrawable = SpacesApp.d(R.drawable.ic_msg_error)
            favDrawable = SpacesApp.d(R.drawable.ic_fav)
        }
    }

    companion object {
        private var readDrawable: Drawable? = null
        private var deliveredDrawable: Drawable? = null
        private var errorDrawable: Drawable? = null
        private var favDrawable: Drawable? = null
    }
}
