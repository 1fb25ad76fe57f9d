/*
 * Renders one journal entry as a row that setModel can rebind to a new JournalModel. A deleted
 * object gets placeholder text on its own background, and every secondary view is hidden.
 * Otherwise the row shows the text, an icon or preview, an answer counter, the author and the
 * date, and opens the entry's URL on tap. A shut button either inserts a confirmation row below
 * the tile or asks JournalController to shut at once and then swaps the standard container for the
 * removed one. setModel and those listeners share mOffQuestion and offRevealed.
 */
package com.mt.app.spaces.views.journal

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.base.Command
import com.mt.app.spaces.consts.JournalConst
import com.mt.app.spaces.consts.ObjectConst
import com.mt.app.spaces.controllers.JournalController
import com.mt.app.spaces.models.journal.JournalModel
import com.mt.app.spaces.utils.SpacDrawableUtils
import com.mt.app.spaces.views.ListLineView
import com.mt.app.spaces.views.base.ButtonView
import com.mt.app.spaces.views.base.ChoiceView
import com.mt.app.spaces.views.base.RoundCountView
import com.mt.app.spaces.views.base.UpdateDrawableTextView

class JournalView(mContext: Context) : RelativeLayout(mContext) {
    /**
     * Confirmation row added beneath the tile while a shut question is open; null when none is
     * shown.
     */
    private var mOffQuestion: ListLineView? = null
    /**
     * True while that row is on screen, so repeated taps on the shut button cannot stack more
     * rows.
     */
    private var offRevealed = false
    private val mTextView: UpdateDrawableTextView
    private val mCounter: RoundCountView
    private val mCounterBigText: RoundCountView
    private val mOffView: ButtonView
    private val mCommentUserNameView: TextView
    private val nCommentDateView: TextView
    private val mArrowView: ImageView
    val mStandardContainer: RelativeLayout
    val mRemovedContainer: RelativeLayout
    val mCancelShutView: ButtonView
    private val mAllContainer: RelativeLayout
    private val mEndContainer: LinearLayout
    private val mIconView: AppCompatImageView

    init {
        LayoutInflater.from(mContext).inflate(R.layout.journal_view, this, true)

        mTextView = findViewById(R.id.text)

        mCounter = findViewById(R.id.counter)
        mCounter.setRadius(Toolkit.dpToPx(11))
        mCounterBigText = findViewById(R.id.counter_big_text)
        mCounterBigText.setRadius(Toolkit.dpToPx(11))

        mOffView = findViewById(R.id.off_record)
        mOffView.setTextColor(R.color.button_view_gray)
        mOffView.makeThinner()
        mCommentUserNameView = findViewById(R.id.comment_user)
        nCommentDateView = findViewById(R.id.comment_date)
        mArrowView = findViewById(R.id.arrow)
        mStandardContainer = findViewById(R.id.standard_widget)
        mRemovedContainer = findViewById(R.id.removed_widget)
        mCancelShutView = findViewById(R.id.cancel_shut)
        mCancelShutView.setTextColor(R.color.button_view_gray)
        mAllContainer = findViewById(R.id.all)
        mEndContainer = findViewById(R.id.end_container)
        mIconView = findViewById(R.id.icon)
    }

    fun setModel(model: JournalModel) {
        // Each bind starts from the standard state, and any open confirmation row is removed, so a
        // reused row does not carry state from its previous model.
        mStandardContainer.setVisibility(VISIBLE)
        mRemovedContainer.setVisibility(GONE)
        if (mOffQuestion != null) {
            removeView(mOffQuestion)
            offRevealed = false
            mOffQuestion = null
        }
        if (model.isObjectDeleted) {
            // Deleted entries drop the click listener left by an earlier bind.
            setOnClickListener(null)
            // The event id maps to an object type; an unknown event (null) or a type of 0 or less
            // falls back to the generic deleted string.
            val objectType: Int? = JournalConst.EVENT_TO_OBJECT_TYPE.get(model.eventId)
            if (objectType != null && objectType > 0) {
                mTextView.setText(SpacesApp.s(ObjectConst.OBJECT_TYPE_TO_DELETED_MESSAGE.get(objectType)!!))
            } else {
                mTextView.setText(SpacesApp.s(R.string.object_deleted))
            }
            mAllContainer.setBackground(ColorDrawable(SpacesApp.c(R.color.comment_form_cwe_back)))
            mTextView.setTextColor(SpacesApp.c(R.color.comment_form_cwe_text))
            mCounter.setVisibility(GONE)
            mCounterBigText.setVisibility(GONE)
            mOffView.setVisibility(GONE)
            mCommentUserNameView.setVisibility(GONE)
            nCommentDateView.setVisibility(GONE)
            mArrowView.setVisibility(GONE)
            mIconView.setVisibility(GONE)
            mEndContainer.setVisibility(GONE)
        } else {
            // Views a deleted-object bind hid are shown again, because this view may have
            // displayed one before.
            mIconView.setVisibility(VISIBLE)
            mEndContainer.setVisibility(VISIBLE)
            mTextView.setText(model.getText(mTextView), TextView.BufferType.SPANNABLE)
            mTextView.setTextColor(SpacesApp.c(R.color.link))
            // The mode is read once here, and the shut listeners below pass this captured value to
            // JournalController.
            val mode: Int = model.mode
            // A tap first marks the record read through JournalController, but only when answerCnt
            // is above 0, and then opens the URL in either case.
            setOnClickListener { v ->
                if (model.answerCnt > 0) {
                    JournalController.readRecord(model)
                }
                MainActivity.redirectOnClick(v, model.URL!!)
            }
            // A non-empty preview URL is loaded into the icon view; otherwise the model's own
            // drawable is used.
            if (!TextUtils.isEmpty(model.previewURL)) {
                SpacesApp.loadPictureInView(model.previewURL!!, mIconView)
            } else {
                mIconView.setImageDrawable(model.icon)
            }
            if (model.answerCnt > 0) {
                // lineCount is 0 until the text has been laid out, so the choice is posted to run
                // later. Text with two or more lines gets the big counter, and a single line gets
                // the small one; the other counter is hidden.
                mTextView.post(Runnable {
                    if (mTextView.lineCount > 1) {
                        mCounter.setVisibility(GONE)
                        mCounterBigText.setVisibility(VISIBLE)
                        mCounterBigText.setCount(model.answerCnt)
                        mCounterBigText.setColor(model.color)
                    } else {
                        mCounterBigText.setVisibility(GONE)
                        mCounter.setVisibility(VISIBLE)
                        mCounter.setCount(model.answerCnt)
                        mCounter.setColor(model.color)
                    }
                })
                // Mode 0 passes subscr_blue as the first colour, and any other mode passes
                // blue_button.
                mOffView.setBackground(SpacDrawableUtils.getAroundBackground(
                        if (model.mode == 0) R.color.subscr_blue else R.color.blue_button,
                        R.color.message_view_reply_background))
                mAllContainer.setBackground(SpacesApp.d(R.drawable.journal_view_state))
                // The answer count and three string resources go to Toolkit.CoNaN, and its result
                // labels both counters for accessibility.
                val answers: String? = Toolkit.CoNaN(model.answerCnt,
                        intArrayOf(R.string.journal_new_answers,
                                R.string.journal_new_answers_2,
                                R.string.journal_new_answers_5))
                mCounter.setContentDescription(answers)
                mCounterBigText.setContentDescription(answers)
            } else {
                mCounter.setVisibility(GONE)
                mCounterBigText.setVisibility(GONE)
                mOffView.setBackground(SpacDrawableUtils.getAroundBackground(R.color.btn_mail_links_border, R.color.colorWhite))
                mAllContainer.setBackground(SpacesApp.d(R.drawable.button_view_state))
            }
            // The shut button shows only when canOff() holds and there are answers or mode is 1.
            // For example, mode 0 with 0 answers hides it and shows the arrow, while mode 1 with 0
            // answers shows it; the arrow and the button are never both visible.
            if (model.canOff() && (model.answerCnt > 0 || model.mode == 1)) {
                mOffView.setVisibility(VISIBLE)
                // Mode 0 gets the no-eye icon and any other mode the eye icon, each with its own
                // text colour.
                if (model.mode == 0) {
                    mOffView.setIcon(R.drawable.ic_no_eye)
                    mOffView.setTextColor(R.color.blue_to_black)
                } else {
                    mOffView.setIcon(R.drawable.ic_eye)
                    mOffView.setTextColor(R.color.button_view)
                }
                mOffView.setOnClickListener { v: View ->
                    // Flag 1: ask for confirmation before shutting
                    if (model.flags and 1 != 0) {
                        // Only one confirmation row may exist, so a tap while one is open returns
                        // without change.
                        if (offRevealed) {
                            return@setOnClickListener
                        }
                        offRevealed = true
                        mOffQuestion = ListLineView(v.context)
                        val questionView = ChoiceView(v.context)
                        // The question embeds the string that
                        // ObjectConst.OBJECT_TYPE_TO_OBJECT_GEN gives for this event's object
                        // type.
                        questionView.setQuestion(SpacesApp.s(R.string.journal_subscribe_off_sure,
                                SpacesApp.s(
                                        ObjectConst.OBJECT_TYPE_TO_OBJECT_GEN.get(JournalConst.EVENT_TO_OBJECT_TYPE.get(model.eventId))!!
                                )))
                        questionView.setYesAction {
                            // Yes requests the shut with the bind-time mode and an empty callback,
                            // then removes the row and clears offRevealed so the button can ask
                            // again.
                            JournalController.shut(mode, model, object : Command() {
                                override fun execute() {}
                            })
                            if (mOffQuestion != null) {
                                removeView(mOffQuestion)
                                offRevealed = false
                                mOffQuestion = null
                            }
                        }
                        questionView.setNoAction {
                            if (mOffQuestion != null) {
                                removeView(mOffQuestion)
                                offRevealed = false
                                mOffQuestion = null
                            }
                        }
                        mOffQuestion!!.addView(questionView)
                        // The row fills the width and is placed below the view with id all inside
                        // this RelativeLayout.
                        val small = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                        small.addRule(BELOW, R.id.all)
                        addView(mOffQuestion, small)
                    } else {
                        // Without flag 1 the shut is requested at once; when the controller runs
                        // the callback, SpacesApp.runUI swaps the standard container for the
                        // removed one.
                        JournalController.shut(mode, model, object : Command() {
                            override fun execute() {
                                SpacesApp.runUI(Runnable {
                                    mStandardContainer.setVisibility(GONE)
                                    mRemovedContainer.setVisibility(VISIBLE)
                                    // Cancel calls shut again with the same captured mode and
                                    // model, and when that callback runs the standard container is
                                    // shown again.
                                    mCancelShutView.setOnClickListener(OnClickListener {
                                        JournalController.shut(mode, model, object : Command() {
                                            override fun execute() {
                                                SpacesApp.runUI(Runnable {
                                                    mStandardContainer.setVisibility(VISIBLE)
                                                    mRemovedContainer.setVisibility(GONE)
                                                })
                                            }
                                        })
                                    })
                                })
                            }
                        })
                    }
                }
                mArrowView.setVisibility(GONE)
            } else {
                mOffView.setVisibility(GONE)
                mArrowView.setVisibility(VISIBLE)
            }
            // The author is shown when present. For answer-type events without one, INVISIBLE
            // keeps the view's space in the layout, while other events use GONE.
            if (!TextUtils.isEmpty(model.commentUserName)) {
                mCommentUserNameView.setText(model.commentUserName)
                mCommentUserNameView.setVisibility(VISIBLE)
            } else if (JournalConst.ANSWER_TYPES.contains(model.eventId)) {
                mCommentUserNameView.setVisibility(INVISIBLE)
            } else {
                mCommentUserNameView.setVisibility(GONE)
            }
            if (!TextUtils.isEmpty(model.commentDate)) {
                nCommentDateView.setText(model.commentDate)
                nCommentDateView.setVisibility(VISIBLE)
            } else {
                nCommentDateView.setVisibility(GONE)
            }
        }
    }
}
