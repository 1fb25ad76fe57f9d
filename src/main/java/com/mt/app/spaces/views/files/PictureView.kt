/*
 * Shows one picture model as an image sized from the model's own dimensions, and opens the app's
 * picture viewer when tapped. The first layout pass starts the image load. The load goes through
 * SpacesApp's Picasso-based loaders, with this view passed as the Callback. onSuccess and onError
 * update the loading flags, and those flags decide whether a later layout pass loads again. A
 * hidden model is loaded blurred. On tap, the click list comes from listCompiler, if one is set,
 * just before the viewer is opened.
 */
package com.mt.app.spaces.views.files

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R
import com.mt.app.spaces.SpacesApp
import com.mt.app.spaces.classes.Toolkit
import com.mt.app.spaces.interfaces.AttachmentViewInterface
import com.mt.app.spaces.interfaces.BlockView
import com.mt.app.spaces.interfaces.ListCompiler
import com.mt.app.spaces.models.base.BaseModel
import com.mt.app.spaces.models.files.ModelForPictureView
import com.mt.app.spaces.models.files.PictureModel
import com.squareup.picasso.Callback

class PictureView<T> : AppCompatImageView, View.OnClickListener, BlockView, AttachmentViewInterface, Callback where T : BaseModel, T : ModelForPictureView {
    private var mContext: Context? = null
    private var mPicture: T? = null
    private var isSquared = false
    private var isThumb = false
    /**
     * mLoading and mLoaded gate onLayout: a load is requested only while both are false. onSuccess
     * sets mLoaded. onError clears both, so a later layout pass requests the image again.
     */
    private var mLoading = false
    private var mLoaded = false
    /**
     * Pictures handed to the viewer on click. When listCompiler is set, its compile() result
     * replaces this list on every tap.
     */
    private var mList = ArrayList<T>()
    private var mObjectType = 0
    var listCompiler: ListCompiler<T>? = null

    private var mPositionInList = 0

    val model: ModelForPictureView?
        get() = mPicture

    constructor(context: Context) : super(context) {
        mContext = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mContext = context
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        mContext = context
        init()
    }

    /**
     * Only this constructor turns on adjustViewBounds and registers the click listener. Views
     * built with the other constructors have no model and do not react to taps.
     */
    constructor(context: Context, mPicture: T) : super(context) {
        mContext = context
        adjustViewBounds = true
        setOnClickListener(this)
        this.mPicture = mPicture
        init()
    }

    private fun IsThumb(): Boolean {
        return isThumb
    }

    private fun init() {
        scaleType = ScaleType.CENTER_CROP
        contentDescription = SpacesApp.s(R.string.picture)
    }

    private fun invalidateImage() {
        // Uses the thumbnail link when IsThumb() is true and the full link otherwise. A null or
        // empty link loads nothing.
        val url = if (IsThumb()) mPicture?.thumbURL else mPicture?.URL
        if (!TextUtils.isEmpty(url)) {
            if (mPicture?.hidden == true) {
                SpacesApp.loadBlurredPictureInViewWithFit(url!!, this, this)
            } else {
                SpacesApp.loadPictureInViewWithFit(url!!, this, this)
            }
        }
    }

    override fun changed(): Boolean {
        return false
    }

    override fun getObjectHeight(): Double {
        // The dimension getters dereference the model, so they throw unless the view was built
        // with one.
        return mPicture!!.height.toDouble()
    }

    override fun getObjectWidth(): Double {
        return mPicture!!.width.toDouble()
    }

    override fun getRatio(): Double {
        return mPicture!!.ratio
    }

    override fun onClick(v: View) {
        if (listCompiler != null) {
            mList = listCompiler!!.compile()
        }
        // Only PictureModel items open the viewer. The list is cast to PictureModel and passed
        // with mObjectType and the tapped picture.
        if (mPicture is PictureModel) {
            val activity = SpacesApp.instance.currentActivity
            activity?.showPicture(Toolkit.castArrayList<PictureModel>(mList), mPicture as PictureModel, mObjectType)
        }
    }

    override fun onError(e: Exception) {
        mLoading = false
        mLoaded = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!mLoading && !mLoaded) {
            invalidateImage()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width: Int
        var height: Int

        if (mPicture != null) {
            // Height comes from the model; width follows its ratio and is limited to the available width
            height = Toolkit.dpToPx(Toolkit.siteUnitsToDp(mPicture!!.height.toDouble()))
            if (mPicture!!.ratio > 0.0) {
                val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
                width = if (mPicture!!.height > 0 && mPicture!!.width == 0) {
                    (height * mPicture!!.ratio).toInt()
                } else if (mPicture!!.ratio > 0.0) {
                    (height * mPicture!!.ratio).toInt()
                } else {
                    maxWidth
                }
                // Both sides are scaled down by the same factor to fit. With a 300px height and
                // ratio 1.5 the width is 450. If only 360px is available, height becomes
                // 300*360/450 = 240 and width becomes 360, which keeps the ratio.
                if (width > maxWidth) {
                    height = (height * (maxWidth.toDouble() / width)).toInt()
                    width = maxWidth
                }
            } else {
                // With no positive ratio, the width comes from the model's width through the same
                // unit conversion as the height, and it is not limited to the available space.
                width = Toolkit.dpToPx(Toolkit.siteUnitsToDp(mPicture!!.width.toDouble()))
            }
            setMeasuredDimension(width, height)
        } else {
            // Without a model the view takes the sizes given by the specs. When isSquared is set,
            // the height equals the given width.
            width = MeasureSpec.getSize(widthMeasureSpec)
            height = if (isSquared) {
                MeasureSpec.getSize(widthMeasureSpec)
            } else {
                MeasureSpec.getSize(heightMeasureSpec)
            }
            setMeasuredDimension(width, height)
        }
    }

    override fun onSuccess() {
        mLoading = false
        mLoaded = true
    }

    fun setList(mList: ArrayList<T>) {
        this.mList = mList
    }

    fun setObjectType(type: Int) {
        mObjectType = type
    }

    fun setPositionInList(mPositionInList: Int) {
        this.mPositionInList = mPositionInList
    }
}
