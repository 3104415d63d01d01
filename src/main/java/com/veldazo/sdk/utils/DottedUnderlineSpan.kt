package com.veldazo.sdk.utils

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.text.style.ReplacementSpan

/**
 * Draws [text] with a dotted underline in [color] (the hint for "so-so" words; the view needs a
 * software layer for the dash effect).
 */
class DottedUnderlineSpan(private val color: Int, private val text: String) : ReplacementSpan() {
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = this@DottedUnderlineSpan.color
        style = Paint.Style.STROKE
        strokeWidth = 3f
        pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        paint.measureText(this.text).toInt()

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.drawText(this.text, x, y.toFloat(), paint)
        val lineY = y + linePaint.strokeWidth * 2
        val path = Path()
        path.moveTo(x, lineY)
        path.lineTo(x + paint.measureText(this.text), lineY)
        canvas.drawPath(path, linePaint)
    }
}
