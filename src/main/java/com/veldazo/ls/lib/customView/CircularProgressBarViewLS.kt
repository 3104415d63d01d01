/*
 * Draws a progress ring. setProgress clamps the value into a field and invalidates the view, and
 * onDraw reads that field to paint a full-circle track and then the progress arc over it. Both
 * paints share one stroke width.
 */
package com.veldazo.ls.lib.customView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * A full ring: grey track with a coloured arc from twelve o'clock for the progress (0–100).
 */
class CircularProgressBarViewLS @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    /**
     * The stroke is 8 dp converted to pixels, so density 2 gives 16 px.
     */
    private val stroke = 8f * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; color = Color.parseColor("#E0E0E0")
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#1565C0")
    }
    private val oval = RectF()

    /** percent 0–100; NaN (no goals) draws an empty ring. */
    fun setProgress(percent: Float) {
        // NaN is mapped to 0 first because coerceIn passes NaN through unclamped.
        progress = if (percent.isNaN()) 0f else percent.coerceIn(0f, 100f)
        invalidate()
    }

    fun getProgress(): Float = progress

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring fits a centred square of side min(width, height), inset by half the stroke so
        // the stroke stays inside the view. With a 200×100 view and a 16 px stroke, size is 100
        // and the oval runs from 58,8 to 142,92.
        val size = min(width, height).toFloat()
        val half = stroke / 2
        val left = (width - size) / 2 + half
        val top = (height - size) / 2 + half
        oval.set(left, top, left + size - stroke, top + size - stroke)
        canvas.drawArc(oval, 0f, 360f, false, trackPaint)
        // The arc starts at -90 degrees, which is the top, and sweeps clockwise in proportion to
        // progress, so 25 gives 90 degrees.
        canvas.drawArc(oval, -90f, 360f * progress / 100f, false, progressPaint)
    }
}
