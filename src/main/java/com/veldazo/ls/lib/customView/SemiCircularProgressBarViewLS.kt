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
 * A half ring opening downwards: grey track with a coloured arc from the left end for the
 * progress (0–100).
 */
class SemiCircularProgressBarViewLS @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    private val stroke = 8f * resources.displayMetrics.density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; color = Color.parseColor("#E0E0E0")
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#2E7D32")
    }
    private val oval = RectF()

    fun setProgress(percent: Float) {
        progress = percent.coerceIn(0f, 100f)
        invalidate()
    }

    fun setProgress(percent: Int) = setProgress(percent.toFloat())

    fun getProgress(): Float = progress

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The ring's diameter is the width, or twice the height when the view is flat.
        val diameter = min(width.toFloat(), height * 2f) - stroke
        val left = (width - diameter) / 2
        val top = stroke / 2
        oval.set(left, top, left + diameter, top + diameter)
        canvas.drawArc(oval, 180f, 180f, false, trackPaint)
        canvas.drawArc(oval, 180f, 180f * progress / 100f, false, progressPaint)
    }
}
