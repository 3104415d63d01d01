/*
 * Lets the user pinch an image between 1x and 4x and drag it while zoomed. A tap with no pinch or
 * drag still acts as a click. Pinch and drag both edit one zoom matrix. applyZoom places that
 * matrix on top of a fit-to-view base matrix, which it recomputes each time. At 1x the view falls
 * back to FIT_CENTER and the zoom matrix is reset.
 */
package com.veldazo.sdk.customView

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** An image that can be zoomed with two fingers (1x to 4x) and moved while zoomed. */
class ZoomableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f
    private var moved = false
    private val zoom = Matrix()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The product is clamped, so a pinch at 3x with a factor of 2 gives 4x, and factor
            // becomes 4/3. That is the step actually applied around the focus point.
            val newScale = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            val factor = newScale / scale
            scale = newScale
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            // Resetting at exactly 1x drops any leftover pan, so the next zoom starts from the
            // centred image.
            if (scale == 1f) zoom.reset()
            applyZoom()
            moved = true
            return true
        }
    })

    private fun applyZoom() {
        scaleType = if (scale == 1f) ScaleType.FIT_CENTER else ScaleType.MATRIX
        if (scale != 1f) {
            // The base is rebuilt from the current view size and drawable, so the zoom always
            // applies on top of the fitted image.
            val m = Matrix(baseMatrix())
            m.postConcat(zoom)
            imageMatrix = m
        }
    }

    /** The matrix that fits the image into the view, the start of zooming. */
    private fun baseMatrix(): Matrix {
        val d = drawable ?: return Matrix()
        val m = Matrix()
        // Example: a 1000x500 view and a 200x200 image give s = min(5, 2.5) = 2.5, so the image is
        // 500x500 and is shifted by (250, 0).
        val s = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        m.postScale(s, s)
        m.postTranslate((width - d.intrinsicWidth * s) / 2, (height - d.intrinsicHeight * s) / 2)
        return m
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
                moved = false
            }
            // Panning needs a zoom above 1x, one finger and no pinch in progress. Setting moved
            // then keeps ACTION_UP from firing a click.
            MotionEvent.ACTION_MOVE -> if (scale > 1f && !scaleDetector.isInProgress && event.pointerCount == 1) {
                zoom.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                moved = true
                applyZoom()
            }
            MotionEvent.ACTION_UP -> if (!moved) performClick()
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }
}
