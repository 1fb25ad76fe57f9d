/*
 * A composite button that inflates one of two layouts into itself, a centered one or a standard
 * one, and keeps references to the inflated children. Every constructor sets `centered`, and the
 * XML constructor also sets `rightIcon`, before calling init(), because init() uses those flags to
 * pick the layout and the child views to look up. The setup overloads then apply the text and icon
 * through the public setters. Children that exist in only one layout stay null in the other, so
 * most methods branch on `centered` or use null-safe calls. setOnClickListenerWithChoice hides the
 * content behind a ChoiceView confirmation, and closeQuestion() restores it, with `questionShowed`
 * tracking which state is current.
 */
package com.mt.app.spaces.views.base

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat

import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.activities.main.MainActivity
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.classes.Toolkit.dpToPx
import com.mt.app.spaces.models.ButtonModel
import com.mt.app.spaces.utils.SpacDrawableUtils

class ButtonView : LinearLayout {

    /**
     * Main content container: backgrounds are applied to it, and it is hidden while the
     * confirmation question is shown inline.
     */
    private var mAll: ViewGroup? = null
    private var mArrowView: LinearLayout? = null
    /**
     * Both arrow fields come from the same R.id.arrow but are typed per layout, so only the one
     * matching `centered` is ever non-null.
     */
    private var mArrowViewCentered: AppCompatImageView? = null
    private var mButtonIcon: AppCompatImageView? = null
    private var mButtonName: TextView? = null
    private var mCenterAll: LinearLayout? = null
    /**
     * Set only in the standard layout; it stays null when centered, which is why counter code
     * checks `centered` first.
     */
    private var mCounterView: TextView? = null
    private var mQuestionView: ChoiceView? = null
    private var mRightButtonIcon: AppCompatImageView? = null
    private var mSubtext: TextView? = null
    private var mTextContainer: LinearLayout? = null
    /**
     * Guards the click handler so repeated taps cannot stack a second ChoiceView.
     */
    private var questionShowed = false
    /**
     * Must be set before init(), because it is read once there to choose the layout and is not
     * re-read afterwards.
     */
    private var centered = false
    /**
     * Only the XML constructor sets this; it makes the right-hand image act as the main icon.
     */
    private var rightIcon = false

    constructor(context: Context, icon: Drawable, text: String) : super(context) {
        init()
        setup(icon, text)
    }

    constructor(context: Context, model: ButtonModel) : super(context) {
        // `centered!!` throws if the model leaves it null; it is assigned before init() so the
        // right layout gets inflated.
        centered = model.centered!!
        init()
        setup(model.iconDrawable, model.title!!)
        model.textColor?.let { setTextColor(it) }
        model.textColorUno?.let { setTextColorUno(it) }
        model.onlyTextColor?.let { setOnlyTextColor(it) }
        model.onlyTextColorUno?.let { setOnlyTextColorUno(it) }
        // A redirect listener is installed only for a non-empty url, so model buttons without one
        // stay unclickable.
        if (!TextUtils.isEmpty(model.url)) setOnClickListener { MainActivity.redirectOnClick(it, model.url!!) }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        var iconDrawable: Drawable? = null
        var bgDrawable: Drawable? = null
        var textStr = ""
        var subtextStr = ""

        if (attrs != null) {
            // styleable indices: 0 background, 1 icon, 2 subtext, 3 text, 4 centered, 5 right icon
            val a = context.obtainStyledAttributes(attrs, R.styleable.ButtonView)
            // Styleable values are read before init(), so `centered` and `rightIcon` from XML
            // decide which layout and icon view are used.
            centered = a.getBoolean(4, false)
            rightIcon = a.getBoolean(5, false)
            iconDrawable = a.getDrawable(1)
            bgDrawable = a.getDrawable(0)
            textStr = a.getString(3) ?: ""
            subtextStr = a.getString(2) ?: ""
            a.recycle()
        }

        init()

        // Applied after init(), so the overridden setBackground sends it to the inner mAll
        // container instead of this layout.
        bgDrawable?.let { background = it }
        setup(iconDrawable, textStr)
        // In the centered layout mSubtext is null, so a subtext attribute has no visible effect
        // there.
        if(!TextUtils.isEmpty(subtextStr))
            setSubText(subtextStr)
    }

    constructor(context: Context, icon: Int, text: String) : super(context) {
        init()
        setup(SpacesApp.d(icon), text)
    }

    constructor(context: Context, icon: Drawable?, text: String, centered: Boolean) : super(context) {
        this.centered = centered
        init()
        setup(icon, text)
    }

    constructor(context: Context, icon: Int, text: String, centered: Boolean) : super(context) {
        this.centered = centered
        init()
        setup(icon, text)
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this
     * LinearLayout and can be found with findViewById.
     */
    private fun init() {
        val vi = LayoutInflater.from(context)
        vi.inflate(
                if (centered) R.layout.button_view_center
                else R.layout.button_view, this, true)
        mButtonName = findViewById(R.id.button_text)

        if (centered) {
            mArrowViewCentered = findViewById(R.id.arrow)
            mCenterAll = findViewById(R.id.center_all)
        } else {
            mArrowView = findViewById(R.id.arrow)
            mCounterView = findViewById(R.id.counter)
            mSubtext = findViewById(R.id.button_subtext)
            mTextContainer = findViewById(R.id.text_container)
        }
        // When rightIcon is true, the right image is used as the main icon and forced visible; the
        // left image keeps whatever visibility the layout gives it.
        mButtonIcon =
                (if (rightIcon) findViewById<AppCompatImageView>(R.id.button_icon_right)
                else findViewById<AppCompatImageView>(R.id.button_icon))
                        .apply { visibility = View.VISIBLE }

        // With rightIcon true, this refers to the same view as mButtonIcon, so setIcon and
        // setRightIcon act on one image.
        mRightButtonIcon = findViewById(R.id.button_icon_right)
        mAll = findViewById(R.id.all)
    }

    @JvmOverloads
    fun setOnlyTextColor(color: Int, clearTint: Boolean = false) {
        if (clearTint) mButtonIcon!!.colorFilter = null
        mButtonName!!.setTextColor(AppCompatResources.getColorStateList(SpacesApp.getInstance(), color))

        if (!centered) {
            mCounterView!!.setTextColor(AppCompatResources.getColorStateList(SpacesApp.getInstance(), color))
            mCounterView!!.background = SpacDrawableUtils.getRectStroke(color)
        }
    }

    @JvmOverloads
    fun setOnlyTextColorUno(color: Int, clearTint: Boolean = false) {
        // Unlike setOnlyTextColor, this leaves the counter's background unchanged.
        if (clearTint) mButtonIcon!!.colorFilter = null
        mButtonName!!.setTextColor(SpacesApp.c(color))
        if (!centered) {
            mCounterView!!.setTextColor(SpacesApp.c(color))
        }
    }

    private fun setup(icon: Int, text: String) {
        setText(text)
        setIcon(SpacesApp.d(icon))
    }

    private fun setup(icon: Drawable?, text: String) {
        setText(text)
        setIcon(icon)
    }

    /**
     * Null or empty text hides the label; in the centered layout the icon is resized and its
     * margins changed so it sits properly with or without the label, e.g. "" gives margins
     * 8,12,8,12 dp and "OK" gives 0,12,8,12 dp.
     */
    private fun updateLabelAfterTextChange(text: CharSequence?) {
        if (!TextUtils.isEmpty(text)) {
            mButtonName!!.visibility = View.VISIBLE
            if (centered) {
                mButtonIcon!!.layoutParams = LinearLayout.LayoutParams(
                        SpacesApp.dim(R.dimen.button_view_icon_size).toInt(),
                        SpacesApp.dim(R.dimen.button_view_icon_size).toInt()).apply {
                    setMargins(dpToPx(0), dpToPx(12), dpToPx(8), dpToPx(12))
                }
            }
        } else {
            mButtonName!!.visibility = View.GONE
            if (centered) {
                val params = LinearLayout.LayoutParams(
                        SpacesApp.dim(R.dimen.button_view_icon_size).toInt(),
                        SpacesApp.dim(R.dimen.button_view_icon_size).toInt())
                params.setMargins(dpToPx(8), dpToPx(12), dpToPx(8), dpToPx(12))
                mButtonIcon!!.layoutParams = params
            }
        }
    }

    fun allCaps(allCaps: Boolean) {
        with(mButtonName) { this?.setAllCaps(allCaps) }
    }

    /**
     * Passes a null typeface, so the label switches to the default font in bold, whereas makeBold
     * keeps the current font family.
     */
    fun boldText() {
        mButtonName!!.setTypeface(null, Typeface.BOLD)
    }

    /**
     * Does nothing unless a question is open; removes the ChoiceView from whatever parent it was
     * added to and makes mAll visible again.
     */
    fun closeQuestion() {
        if (!questionShowed || mQuestionView == null) return
        Toolkit.deleteViewFromParent(mQuestionView as View)
        mQuestionView = null
        mAll!!.visibility = View.VISIBLE
        questionShowed = false
    }

    /**
     * The JvmName annotations keep the property accessors from clashing on the JVM with the
     * explicit getText()/setText(), so Java callers see text() and text(value).
     */
    var text: CharSequence?
        @JvmName("text") get() = getText()
        @JvmName("text") set(value) = setText(value)

    fun getText(): CharSequence? {
        return mButtonName?.getText()
    }

    fun makeBold() {
        mButtonName!!.setTypeface(mButtonName!!.getTypeface(), Typeface.BOLD)
    }

    /**
     * Replaces the layout params completely, so any weights or margins from the XML layout are
     * lost; only the listed margins remain.
     */
    fun makeThin() {
        if (centered) {
            mButtonName!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(5)
                bottomMargin = dpToPx(6)
            }
            val dim = SpacesApp.dim(R.dimen.btn_mail_arrow_size).toInt()
            mArrowViewCentered!!.layoutParams = LinearLayout.LayoutParams(
                    dim,
                    dim).apply {
                topMargin = dpToPx(8)
                bottomMargin = dpToPx(8)
                leftMargin = dpToPx(8)
            }
        } else {
            mTextContainer!!.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(6)
                bottomMargin = dpToPx(6)
                leftMargin = dpToPx(8)
            }

            val dim = SpacesApp.dim(R.dimen.button_view_icon_size).toInt()
            mButtonIcon!!.layoutParams = LinearLayout.LayoutParams(
                    dim,
                    dim).apply {
                topMargin = dpToPx(6)
                bottomMargin = dpToPx(6)
                leftMargin = dpToPx(8)
            }
        }
    }

    /**
     * Like makeThin but with no vertical margins; in the centered layout center_all gets
     * RelativeLayout params, which assumes its parent is a RelativeLayout.
     */
    fun makeThinner() {
        val dim = SpacesApp.dim(R.dimen.button_view_icon_size).toInt()
        if (centered) {
            if (mButtonName != null)
                mButtonName!!.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
            if (mButtonIcon != null)
                mButtonIcon!!.layoutParams = LinearLayout.LayoutParams(
                        dim,
                        dim)
            if (mCenterAll != null)
                mCenterAll!!.layoutParams = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT)
                }

        } else {
            mTextContainer?.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dpToPx(8)
            }
            mButtonIcon?.layoutParams = LinearLayout.LayoutParams(
                    dim,
                    dim).apply {
                leftMargin = dpToPx(8)
            }
        }
    }

    /**
     * Affects only the centered layout; in the standard layout the call does nothing.
     */
    fun onlyTextStyle() {
        if (centered) {
            mButtonName?.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dpToPx(12)
                bottomMargin = dpToPx(10)
            }
        }
    }

    /**
     * Takes a drawable resource id and requires init() to have found mAll.
     */
    fun setBackground(background: Int) {
        mAll!!.background = SpacesApp.d(background)
    }

    /**
     * The background goes to the inner mAll container, not to this layout. Before init() has
     * found that container, it is applied to this layout instead.
     */
    override fun setBackground(background: Drawable) {
        val all = mAll
        if (all != null) all.background = background else super.setBackground(background)
    }

    /**
     * Ignored in the centered layout; only positive counts are shown, e.g. 3 shows "3", while 0 or
     * a negative count hides the counter.
     */
    fun setCount(count: Int) {
        if (centered) return
        if (count > 0) {
            mCounterView!!.text = "$count"
            mCounterView!!.visibility = View.VISIBLE
        } else {
            mCounterView!!.visibility = View.GONE
        }
    }

    /**
     * For empty input the old label text is not replaced, but updateLabelAfterTextChange hides the
     * label, so nothing stale is shown.
     */
    fun setHtmlText(text: String?) {
        if (!TextUtils.isEmpty(text)) {
            val clearText = Toolkit.prepareTextForView(text!!, mButtonName)
            mButtonName?.text = clearText
        }
        updateLabelAfterTextChange(text)
    }

    fun setIcon(icon: Int) {
        setIcon(SpacesApp.d(icon))
    }

    /**
     * A null icon only hides the image and leaves the previous drawable set on it.
     */
    fun setIcon(icon: Drawable?) {
        if (icon != null) {
            mButtonIcon!!.setImageDrawable(icon)
            mButtonIcon!!.visibility = View.VISIBLE
        } else {
            mButtonIcon!!.visibility = View.GONE
        }
    }

    fun setOnClickListenerWithChoice(question: CharSequence?, listener: OnClickListener) {
        setOnClickListenerWithChoice(question, listener, null, null, null)
    }

    fun setOnClickListenerWithChoice(question: CharSequence?, listener: OnClickListener, onOpen: Runnable?) {
        setOnClickListenerWithChoice(question, listener, onOpen, null, null)
    }

    /**
     * When specialParams is given, specialViewGroup must be non-null and the ChoiceView is added
     * there while mAll stays visible; otherwise mAll is hidden and the question takes its place
     * inside this layout.
     */
    fun setOnClickListenerWithChoice(question: CharSequence?, listener: OnClickListener, onOpen: Runnable?, specialViewGroup: ViewGroup?, specialParams: ViewGroup.LayoutParams?) {
        setOnClickListener { view ->
            if (questionShowed) return@setOnClickListener
            questionShowed = true
            val ctx: Context = context
            mQuestionView = ChoiceView(ctx).apply {
                setQuestion(question)
                // Closes the question before running the listener and passes it the view that was
                // originally tapped, not the ChoiceView.
                setYesAction {
                    closeQuestion()
                    listener.onClick(view)
                }
                setNoAction { closeQuestion() }
            }

            if (specialParams != null) {
                specialViewGroup!!.addView(mQuestionView, specialParams)
            } else {
                mAll!!.visibility = View.GONE
                addView(mQuestionView, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            // Runs only after the ChoiceView has been attached, so the callback can rely on it
            // being in a parent.
            onOpen?.run()
        }
    }

    fun setRightIcon(icon: Int) {
        setRightIcon(SpacesApp.d(icon))
    }

    /**
     * Layout params are reset to the icon size with 12 dp vertical margins even when the icon is
     * being hidden.
     */
    fun setRightIcon(icon: Drawable?) {
        if (icon != null) {
            mRightButtonIcon!!.setImageDrawable(icon)
            mRightButtonIcon!!.visibility = View.VISIBLE
        } else {
            mRightButtonIcon!!.visibility = View.GONE
        }

        val params = LinearLayout.LayoutParams(
                SpacesApp.dim(R.dimen.button_view_icon_size).toInt(),
                SpacesApp.dim(R.dimen.button_view_icon_size).toInt())
        params.setMargins(dpToPx(0), dpToPx(12), 0, dpToPx(12))
        mRightButtonIcon!!.layoutParams = params
    }

    /**
     * Only the standard layout has mTextContainer; in the centered layout this is a no-op.
     */
    fun setRightPadding(px: Int) {
        mTextContainer?.let {
            it.setPadding(it.paddingLeft, it.paddingTop, px, it.paddingBottom)
        }
    }

    fun setSubText(subtext: String?) {
        mSubtext?.let {
            if(TextUtils.isEmpty(subtext)){
                it.visibility = View.GONE
            } else {
                it.text = subtext
                it.visibility = View.VISIBLE
            }
        }
    }

    fun setText(text: CharSequence?) {
        mButtonName?.text = text
        updateLabelAfterTextChange(text)
    }

    @JvmOverloads
    fun setTextColor(color: Int, arrow: Boolean = false) {
        ImageViewCompat.setImageTintList(mButtonIcon!!, AppCompatResources.getColorStateList(SpacesApp.getInstance(), color))
        mRightButtonIcon?.let { ImageViewCompat.setImageTintList(it, AppCompatResources.getColorStateList(SpacesApp.getInstance(), color)) }
        if (arrow) {
            mArrowViewCentered?.let { ImageViewCompat.setImageTintList(it, AppCompatResources.getColorStateList(SpacesApp.getInstance(), color)) }
        }
        ImageViewCompat.setImageTintList(mButtonIcon!!, AppCompatResources.getColorStateList(SpacesApp.getInstance(), color))
        setOnlyTextColor(color, false)
    }

    fun setTextColorUno(color: Int) {
        // Uses a SRC_IN color filter instead of a tint list, so setOnlyTextColor(color, true) can
        // clear it later.
        mButtonIcon!!.setColorFilter(SpacesApp.c(color), PorterDuff.Mode.SRC_IN)
        setOnlyTextColorUno(color, false)
    }

    fun setTextSize(dimen: Int) {
        // `dimen` is a dimension resource id; the pixel value is applied with COMPLEX_UNIT_PX so
        // it is not scaled a second time.
        mButtonName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, SpacesApp.dim(dimen))
    }

    /**
     * Only makes the arrow for the current layout visible; no method here hides it again.
     */
    fun showArrow() {
        if (centered)
            mArrowViewCentered!!.visibility = View.VISIBLE
        else
            mArrowView!!.visibility = View.VISIBLE
    }
}
