/*
 * Draws the view's image as a bitmap shader clipped to a rounded rectangle, center-cropped, with
 * an optional stroked border of the same shape. Every image setter turns its input into a Bitmap
 * and calls setup(), which rebuilds the shader, both paints and the drawing rectangles, then
 * updates the shader matrix and invalidates. onDraw only paints those precomputed rectangles.
 * Calls to setup() made before init() has set mReady are recorded in mSetupPending and replayed
 * once from init(). Fixed mWidth and mHeight, or a square mode, override the measured size.
 */
package com.mt.app.spaces.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.mt.app.spaces.R

/**
 * Image view with round corners.
 */
open class CorneredImageView : AppCompatImageView {

    /**
     * One of S_NONE, S_BY_WIDTH or S_BY_HEIGHT; onMeasure treats any value other than S_NONE and
     * S_BY_WIDTH as by-height.
     */
    private var mSquare : Byte = S_NONE
    /**
     * Fixed size in pixels, used by onMeasure and setup only when both mWidth and mHeight are
     * nonzero.
     */
    private var mHeight = 0
    private var mWidth = 0
    private var mReady : Boolean = false
    private var mSetupPending : Boolean = false
    private var mBitmap : Bitmap? = null
    private var mBitmapHeight = 0
    private var mBitmapWidth = 0
    /**
     * Width-to-height ratio of a rasterized drawable; stays 0.0 for bitmap drawables and null
     * input, so getBitmapRatio falls back to mBitmap.
     */
    private var realBitmapRatio = 0.0
    private var mColorFilter : ColorFilter? = null
    private var mBitmapShader : BitmapShader? = null
    /**
     * Area inside the border where the image and the border stroke are drawn; it is inset from
     * mBorderRect, the full view area.
     */
    private val mDrawableRect = RectF()
    private val mBorderRect = RectF()
    private val mShaderMatrix = Matrix()
    private val mBitmapPaint = Paint()      // for design
    private val mBorderPaint = Paint()       // for border
    private var mBorderColor =
        DEFAULT_BORDER_COLOR
    private var mRadius =
        DEFAULT_RADIUS.toFloat()
    private var mBorderWidth =
        DEFAULT_BORDER_WIDTH

    /**
     * Resets realBitmapRatio first so a previous image's ratio does not carry over. A
     * BitmapDrawable's own bitmap is returned as is. Any other drawable is rendered at its
     * intrinsic size into a new ARGB_8888 bitmap, or into a 1x1 bitmap when either intrinsic
     * dimension is zero or negative. Running out of memory returns null, and setup() then keeps
     * its previous shader.
     */
    private fun getBitmapFromDrawable(drawable: Drawable?): Bitmap? {
        this.realBitmapRatio = 0.0
        if (drawable == null) {
            return null
        }

        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        try {
            val bitmap =
                if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                    Bitmap.createBitmap(1, 1,
                        BITMAP_CONFIG)
                } else {
                    Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight,
                        BITMAP_CONFIG)
                }

            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            // Computed only on this path. For example, a 300x150 drawable gives 2.0, and the 1x1
            // fallback gives 1.0.
            this.realBitmapRatio = (canvas.width.toFloat() / canvas.height).toDouble()
            drawable.draw(canvas)

            return bitmap
        } catch (ignored: OutOfMemoryError) {
            return null
        }

    }

    /**
     * Sets CENTER_CROP through super, because this class's setScaleType does not pass values on.
     * It then marks the view ready and runs any setup() requested earlier.
     */
    private fun init() {
        super.setScaleType(SCALE_TYPE)
        this.mReady = true

        if (this.mSetupPending) {
            this.setup()
            this.mSetupPending = false
        }
    }

    /**
     * Center-crop: scales by whichever axis leaves no gap and centers the overflow on the other.
     * For example, a 200x100 bitmap in a 100x100 rect gives 200*100 > 100*100, so scale = 100/100
     * = 1.0 and dx = (100-200)/2 = -50. The offset is truncated after adding 0.5, so -50 becomes
     * -49, and the border width is added so the image starts where mDrawableRect starts. The
     * shader must already exist, which setup() guarantees.
     */
    private fun updateShaderMatrix() {
        // Resize bitmap and place it to center
        var scale: Float
        var dx = 0f
        var dy = 0f

        this.mShaderMatrix.set(null)
        if ((this.mBitmapWidth * this.mDrawableRect.height() > this.mDrawableRect.width() * this.mBitmapHeight)) {
            scale = this.mDrawableRect.height() / this.mBitmapHeight.toFloat()
            dx = (this.mDrawableRect.width() - this.mBitmapWidth * scale) * 0.5f
        } else {
            scale = this.mDrawableRect.width() / this.mBitmapWidth.toFloat()
            dy = (this.mDrawableRect.height() - this.mBitmapHeight * scale) * 0.5f
        }

        this.mShaderMatrix.setScale(scale, scale)
        this.mShaderMatrix.postTranslate(
            (dx + 0.5f).toInt().toFloat() + this.borderWidth, (dy + 0.5f)
                .toInt().toFloat() + this.borderWidth
        )
        this.mBitmapShader!!.setLocalMatrix(this.mShaderMatrix)
    }

    override fun getScaleType(): ScaleType {
        return SCALE_TYPE
    }

    /**
     * Nothing is drawn without a drawable. The border stroke uses the same rect as the image, so
     * it is centered on the image edge.
     */
    override fun onDraw(canvas: Canvas) {
        if (this.drawable == null) {
            return
        }

        // draw design
        canvas.drawRoundRect(this.mDrawableRect, this.mRadius, this.mRadius, this.mBitmapPaint)

        // draw border if it set
        if (this.borderWidth != 0) {
            canvas.drawRoundRect(this.mDrawableRect, this.mRadius, this.mRadius, this.mBorderPaint)
        }
    }

    /**
     * Size priority: fixed mWidth/mHeight when both are set; otherwise the measured size, made
     * square from the measured width for S_BY_WIDTH or from the measured height for any other
     * nonzero mode. For example, measured 300x200 with S_BY_WIDTH gives 300x300.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (mWidth != 0 && mHeight != 0) {
            setMeasuredDimension(mWidth, mHeight)
        } else {
            when (mSquare) {
                S_NONE -> {
                    setMeasuredDimension(measuredWidth, measuredHeight)
                }
                S_BY_WIDTH -> {
                    val side = measuredWidth
                    setMeasuredDimension(side, side)
                }
                else -> {
                    val side = measuredHeight
                    setMeasuredDimension(side, side)
                }
            }
        }
    }

    /**
     * Every size change recomputes the rectangles and the shader matrix for the new bounds.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.setup()
    }

    /**
     * Turning adjustViewBounds on throws; false is accepted but not passed to super.
     */
    override fun setAdjustViewBounds(adjustViewBounds: Boolean) {
        if (adjustViewBounds) {
            throw IllegalArgumentException("adjustViewBounds not supported.")
        }
    }

    /**
     * The same instance is ignored by identity. The filter goes only onto the image paint, so the
     * border is drawn unfiltered.
     */
    override fun setColorFilter(cf: ColorFilter) {
        if (cf === this.mColorFilter) {
            return
        }

        this.mColorFilter = cf
        this.mBitmapPaint.colorFilter = this.mColorFilter
        this.invalidate()
    }

    override fun setImageBitmap(bm: Bitmap) {
        super.setImageBitmap(bm)
        this.mBitmap = bm
        this.setup()
    }

    /**
     * A null drawable clears mBitmap, and setup() then returns early; onDraw skips drawing because
     * the drawable is null.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        this.mBitmap = this.getBitmapFromDrawable(drawable)
        this.setup()
    }

    /**
     * Rasterizes the drawable that super just loaded.
     */
    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        this.mBitmap = this.getBitmapFromDrawable(this.drawable)
        this.setup()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        this.mBitmap = this.getBitmapFromDrawable(this.drawable)
        this.setup()
    }

    /**
     * Only CENTER_CROP is accepted, and even that value is not passed to super.
     */
    override fun setScaleType(scaleType: ScaleType) {
        if (scaleType != SCALE_TYPE) {
            throw IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType))
        }
    }

    /**
     * Square at specified side
     * @param square S_NONE for any side, S_BY_WIDTH by width or S_BY_HEIGHT by height
     */
    fun setSquare(square: Byte) {
        mSquare = square
        requestLayout()
    }

    /**
     * setHeight, setWidth and setRadius only store the value; it takes effect at the next measure,
     * setup() or draw.
     */
    fun setHeight(height: Int) {
        mHeight = height
    }

    fun setWidth(width: Int) {
        mWidth = width
    }

    fun setRadius(radius: Int) {
        mRadius = radius.toFloat()
    }

    /**
     * Rebuilds all drawing state from mBitmap. The border rect covers the fixed size when both
     * mWidth and mHeight are set, otherwise the current view size. The image rect is that area
     * inset by the border width on each side: a 100x80 view with a 4px border gives 4,4 to 96,76.
     */
    protected fun setup() {
        if (!mReady) {
            mSetupPending = true
            return
        }

        if (mBitmap == null) {
            return
        }

        mBitmapShader = BitmapShader(mBitmap!!, Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP)
        mBitmapPaint.apply {
            isAntiAlias = true
            shader = mBitmapShader
        }

        mBorderPaint.apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = getBorderColor()
            strokeWidth = borderWidth.toFloat()
        }

        mBitmapHeight = mBitmap!!.height
        mBitmapWidth = mBitmap!!.width

        if (mWidth != 0 && mHeight != 0) {
            mBorderRect.set(0f, 0f, mWidth.toFloat(), mHeight.toFloat())
        } else {
            mBorderRect.set(0f, 0f, this.width.toFloat(), this.height.toFloat())
        }

        // resize bitmap to fit border size
        this.mDrawableRect.set(
            borderWidth.toFloat(),
            borderWidth.toFloat(),
            mBorderRect.width() - (borderWidth),
            mBorderRect.height() - (borderWidth)
        )

        this.updateShaderMatrix()
        this.invalidate()
    }

    /**
     * Get bitmap width to height ratio. If bitmap ratio can not be well-known, it returns 0.0.
     *
     * @return bitmap scale ratio
     */
    fun getBitmapRatio(): Float {
        // A computed ratio is used only above 0.05, so the 0.0 reset value falls through to the
        // stored bitmap's own width/height, and to 0 when there is no bitmap.
        return if (this.realBitmapRatio > 0.05) {
            this.realBitmapRatio.toFloat()
        } else if (this.mBitmap != null) {
            this.mBitmap!!.width.toFloat() / this.mBitmap!!.height
        } else {
            0.0f
        }
    }

    constructor(context: Context?) : super(context!!) {
        this.init()
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // Reads the border width and color from the CorneredImageView styleable before init(), so
        // a pending setup() uses the loaded values.
        val a = context.obtainStyledAttributes(attrs,
            R.styleable.CorneredImageView, defStyle, 0)
        // load border props from xml (styleable index 1: border width, index 0: border color)
        this.mBorderWidth = a.getDimensionPixelSize(1,
            DEFAULT_BORDER_WIDTH)
        this.mBorderColor = a.getColor(0,
            DEFAULT_BORDER_COLOR)

        a.recycle()

        this.init()
    }

    /**
     * Return the color of the border.
     *
     * @return The border color.
     */
    open fun getBorderColor(): Int {
        return this.mBorderColor
    }

    /**
     * The border width in pixels. Setting a new value applies it immediately.
     */
    open var borderWidth: Int
        get() = this.mBorderWidth
        set(borderWidth) {
            // A new width goes through setup() so that the stroke, the inset rect and the shader
            // offset all follow it.
            if (borderWidth == this.mBorderWidth) {
                return
            }

            this.mBorderWidth = borderWidth
            this.setup()
        }

    companion object {
        private val SCALE_TYPE = ImageView.ScaleType.CENTER_CROP

        private val BITMAP_CONFIG = Bitmap.Config.ARGB_8888
        private const val DEFAULT_RADIUS = 12
        private const val DEFAULT_BORDER_WIDTH = 0
        private const val DEFAULT_BORDER_COLOR = Color.BLACK


        /**
         * Square modes for setSquare, read by onMeasure.
         */
        const val S_NONE: Byte = 0
        const val S_BY_WIDTH: Byte = 1
        const val S_BY_HEIGHT: Byte = 2
    }
}
