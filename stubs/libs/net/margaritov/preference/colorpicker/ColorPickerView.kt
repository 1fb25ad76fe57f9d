// Stand-in for the colour picker library's view, which no registry serves: hue runs across and
// saturation down (full at the top), and a touch picks the colour under the finger.
package net.margaritov.preference.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ColorPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface OnColorChangedListener {
        fun onColorChanged(color: Int)
    }

    var color = Color.WHITE
        private set
    private val hsv = FloatArray(3)
    private var listener: OnColorChangedListener? = null
    private val huePaint = Paint()
    private val saturationPaint = Paint()
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setOnColorChangedListener(listener: OnColorChangedListener) {
        this.listener = listener
    }

    /**
     * The colour is kept as given; the marker shows its hue and saturation.
     */
    fun setColor(color: Int, callback: Boolean) {
        this.color = color
        Color.colorToHSV(color, hsv)
        invalidate()
        if (callback) listener?.onColorChanged(color)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        huePaint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, hues, null, Shader.TileMode.CLAMP)
        saturationPaint.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Color.TRANSPARENT, Color.WHITE, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, huePaint)
        canvas.drawRect(0f, 0f, w, h, saturationPaint)
        canvas.drawCircle(hsv[0] / 360f * w, (1 - hsv[1]) * h, 4 * markerPaint.strokeWidth, markerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val hue = (event.x / width).coerceIn(0f, 1f) * 360f
        val saturation = 1 - (event.y / height).coerceIn(0f, 1f)
        setColor(Color.HSVToColor(floatArrayOf(hue, saturation, 1f)), true)
        return true
    }
}
