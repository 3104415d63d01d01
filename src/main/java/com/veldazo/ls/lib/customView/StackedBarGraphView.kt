/*
 * Draws a stacked bar chart from the GraphViewData passed to setData, which stores it and
 * invalidates the view. onMeasure keeps the parent's width and uses a 200 dp height unless the
 * height is exact. onDraw paints a header line with month and average, then four grid lines with
 * hour labels. It then draws one bar per entry of graphs, whose yAxis values are stacked upward
 * from the bottom as coloured segments, with the week label centred beneath.
 */
package com.veldazo.ls.lib.customView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.veldazo.ls.lib.features.myActivity.viewModel.MyActivityViewModel

/**
 * Study time per week as stacked bars: one bar per week (label under it), one segment per activity
 * bucket (hours), a y axis with three steps of data.scale hours, and the month and weekly average
 * above the plot.
 */
class StackedBarGraphView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var data: MyActivityViewModel.GraphViewData? = null
        private set

    private val density = resources.displayMetrics.density
    /**
     * Segments take their colour by bucket index modulo the array size, so a fifth bucket reuses
     * the first colour.
     */
    private val segmentColors = intArrayOf(
        Color.parseColor("#1565C0"), Color.parseColor("#F9A825"),
        Color.parseColor("#2E7D32"), Color.parseColor("#8E24AA")
    )
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#BDBDBD"); strokeWidth = density
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#424242"); textSize = 11 * density
    }
    /**
     * Copies textPaint's settings, but its text size is overwritten on every draw to fit the week
     * slots.
     */
    private val labelPaint = Paint(textPaint).apply { textAlign = Paint.Align.CENTER }

    fun setData(data: MyActivityViewModel.GraphViewData?) {
        this.data = data
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(heightMeasureSpec) else (200 * density).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn, not even the axes, until data is set.
        val graph = data ?: return
        val header = 20 * density
        val axis = 28 * density
        val footer = 18 * density
        val top = header + 8 * density
        val bottom = height - footer
        val plotHeight = bottom - top
        canvas.drawText("${graph.month}   Weekly average: ${graph.weeklyAverage}", 0f, header - 4 * density, textPaint)

        // The scale's top is three steps, so scale 2 gives 6 h with grid lines labelled 0h, 2h, 4h
        // and 6h.
        val maxHours = (graph.scale * 3).toFloat()
        for (step in 0..3) {
            val y = bottom - plotHeight * step / 3f
            canvas.drawLine(axis, y, width.toFloat(), y, gridPaint)
            canvas.drawText("${graph.scale * step}h", 0f, y + 4 * density, textPaint)
        }
        // With no weeks, drawing stops after the axes, which also keeps the slot division below
        // from dividing by zero.
        if (graph.graphs.isEmpty()) return
        // Each week gets an equal slot of the width right of the axis, and its bar fills the
        // middle half. For example, 300 px over 5 weeks gives 60 px slots and 30 px bars.
        val slot = (width - axis) / graph.graphs.size
        val barWidth = slot * 0.5f
        // Week labels are centred under their bars and shrunk to fit their slot, so they never overlap.
        val widest = graph.graphs.maxOf { textPaint.measureText(it.xAxis) }
        // The factor is capped at 1, so labels shrink but never grow. A widest label of 80 px in a
        // 60 px slot gives 57/80, about 0.71 of the text size.
        labelPaint.textSize = textPaint.textSize * (slot * 0.95f / widest).coerceAtMost(1f)
        graph.graphs.forEachIndexed { i, week ->
            val left = axis + slot * i + (slot - barWidth) / 2
            var y = bottom
            week.yAxis.forEachIndexed { bucket, hours ->
                val h = plotHeight * (hours / maxHours).coerceAtMost(1f)
                barPaint.color = segmentColors[bucket % segmentColors.size]
                canvas.drawRect(left, y - h, left + barWidth, y, barPaint)
                // Moves the baseline up so the next bucket stacks on top of this one.
                y -= h
            }
            canvas.drawText(week.xAxis, axis + slot * i + slot / 2, height - 4 * density, labelPaint)
        }
    }
}
