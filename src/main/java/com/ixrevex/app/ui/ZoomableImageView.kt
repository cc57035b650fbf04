/*
 * Shows an image through an explicit matrix that the user can pinch to zoom and drag with one
 * finger. setImageBitmap posts fitToScreen, which centres the image at the largest scale that fits
 * and resets saveScale to 1. Each touch event goes first to the ScaleGestureDetector, whose
 * onScale multiplies saveScale and clamps it to between 1 and 5 times that fitted size. The drag
 * is handled after that. Every path edits the one matrixVal and assigns it back as imageMatrix,
 * and a short one-finger tap is turned into performClick.
 */
package com.ixrevex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ViewConfiguration
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs
import kotlin.math.min

class ZoomableImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private var matrixVal = Matrix()
    /**
     * NONE or DRAG; only DRAG lets ACTION_MOVE translate the image.
     */
    private var mode = NONE

    private var last = PointF()
    private var start = PointF()
    private var minScale = 1f
    private var maxScale = 5f

    /**
     * Half of the width and height left unused after fitting, used to centre the image.
     */
    private var redundantXSpace = 0f
    private var redundantYSpace = 0f
    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * Zoom relative to the fitted size; fitToScreen sets it to 1, and onScale keeps it between
     * minScale and maxScale.
     */
    private var saveScale = 1f
    private var origWidth = 0f
    private var origHeight = 0f

    // Kept across touch events so the detector can track the pinch span
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            var scaleFactor = detector.scaleFactor
            val origScale = saveScale
            saveScale *= scaleFactor

            if (saveScale > maxScale) {
                saveScale = maxScale
                // Rescales the step so that the product lands exactly on the limit. At saveScale 4
                // with factor 1.5, the product 6 is clamped to 5, and the applied factor becomes 5
                // / 4 = 1.25.
                scaleFactor = maxScale / origScale
            } else if (saveScale < minScale) {
                saveScale = minScale
                scaleFactor = minScale / origScale
            }
            // Scaling about the pinch focus keeps the point under the fingers fixed on screen.
            matrixVal.postScale(scaleFactor, scaleFactor, detector.focusX, detector.focusY)
            // The matrix is assigned back after each change so the view applies it and redraws.
            imageMatrix = matrixVal
            return true
        }
    })

    companion object {
        private const val NONE = 0
        private const val DRAG = 1
    }

    init {
        super.setClickable(true)
        // imageMatrix only takes effect with the MATRIX scale type.
        this.scaleType = ScaleType.MATRIX
        imageMatrix = matrixVal
        setOnTouchListener { _, event -> onTouchEventInternal(event) }
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Posting waits for layout, because width and height may still be 0 when the bitmap is
        // set.
        post { fitToScreen() }
    }

    private fun fitToScreen() {
        if (drawable == null) return

        viewWidth = width.toFloat()
        viewHeight = height.toFloat()

        val bmWidth = drawable.intrinsicWidth
        val bmHeight = drawable.intrinsicHeight

        // Example: a 1000x500 image in a 500x500 view gives scaleX 0.5 and scaleY 1, so scale is
        // 0.5. The image is then drawn 500x250, and redundantYSpace is (500 - 250) / 2 = 125.
        val scaleX = viewWidth / bmWidth
        val scaleY = viewHeight / bmHeight
        val scale = min(scaleX, scaleY)

        matrixVal.setScale(scale, scale)
        saveScale = 1f

        redundantXSpace = (viewWidth - scale * bmWidth) / 2
        redundantYSpace = (viewHeight - scale * bmHeight) / 2
        matrixVal.postTranslate(redundantXSpace, redundantYSpace)

        origWidth = viewWidth - 2 * redundantXSpace
        origHeight = viewHeight - 2 * redundantYSpace

        imageMatrix = matrixVal
    }

    private fun onTouchEventInternal(event: MotionEvent): Boolean {
        // Every event reaches the detector first, so it sees the full pointer sequence even before
        // a pinch starts.
        scaleDetector.onTouchEvent(event)

        // A second finger ends the drag, so a pinch only scales.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                last.set(event.x, event.y)
                start.set(last)
                mode = DRAG
            }
            MotionEvent.ACTION_POINTER_DOWN -> mode = NONE
            MotionEvent.ACTION_MOVE -> {
                if (mode == DRAG) {
                    val dx = event.x - last.x
                    val dy = event.y - last.y
                    matrixVal.postTranslate(dx, dy)
                    imageMatrix = matrixVal
                    last.set(event.x, event.y)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // A one-finger touch that ends where it started is a tap, and a tap is a click.
                val slop = ViewConfiguration.get(context).scaledTouchSlop
                // Only a gesture still in DRAG counts, so one where a second finger came down is
                // never a click. Movement on each axis must also stay under the touch slop.
                if (mode == DRAG && abs(event.x - start.x) < slop && abs(event.y - start.y) < slop) performClick()
                mode = NONE
            }
        }
        // Returning true consumes every event, so the move and up events keep arriving after
        // ACTION_DOWN.
        return true
    }
}
