/*
 * Draws two bitmaps fitted and centered in one rectangle: the before image in full, with the after
 * image drawn over it only to the right of a vertical divider. The divider is stored as a fraction
 * of the fitted width, and moveSlider sets it from an x coordinate. onDraw recomputes the
 * rectangle from the before bitmap on every draw, and moveSlider relies on the rectangle from the
 * last draw.
 */
package com.ixrevex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class BeforeAfterView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var beforeBitmap: Bitmap? = null
    private var afterBitmap: Bitmap? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dstRect = RectF()
    private val clipRect = RectF()

    // 0f = show only after, 1f = show only before
    private var sliderPositionRatio: Float = 0.5f

    fun setBitmaps(before: Bitmap, after: Bitmap) {
        beforeBitmap = before
        afterBitmap = after
        requestLayout()
        invalidate()
    }

    fun moveSlider(x: Float) {
        // Before the first draw the rectangle is empty, so the call is ignored; this also avoids
        // dividing by zero.
        if (dstRect.width() <= 0f) return
        val clampedX = x.coerceIn(dstRect.left, dstRect.right)
        // With left 100 and width 400, x 300 gives 0.5, and x 50 is clamped to 100, which gives 0.
        val newRatio = (clampedX - dstRect.left) / dstRect.width()
        if (newRatio != sliderPositionRatio) {
            sliderPositionRatio = newRatio
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val before = beforeBitmap ?: return
        val after = afterBitmap ?: return

        // Only the before bitmap's size sets the rectangle, and the after image is stretched into
        // it.
        computeFitCenterRect(before)

        // Draw full before image
        canvas.drawBitmap(before, null, dstRect, paint)

        // Clip after image to the right side from the slider
        val sliderX = dstRect.left + sliderPositionRatio * dstRect.width()
        clipRect.set(sliderX, dstRect.top, dstRect.right, dstRect.bottom)

        // save and restore limit the clip to the after image.
        canvas.save()
        canvas.clipRect(clipRect)
        canvas.drawBitmap(after, null, dstRect, paint)
        canvas.restore()
    }

    private fun computeFitCenterRect(bmp: Bitmap) {
        val imgW = bmp.width.toFloat()
        val imgH = bmp.height.toFloat()
        val viewW = width.toFloat()
        val viewH = height.toFloat()
        // If the view has no size yet, the previous rectangle is kept, and an empty one draws
        // nothing.
        if (viewW <= 0f || viewH <= 0f) return

        // The smaller ratio makes the image fit. A 1000x500 view with a 2000x2000 image gives
        // scale 0.25, a 500x500 image, left 250 and top 0.
        val scale = minOf(viewW / imgW, viewH / imgH)
        val newW = imgW * scale
        val newH = imgH * scale
        val left = (viewW - newW) / 2f
        val top = (viewH - newH) / 2f
        dstRect.set(left, top, left + newW, top + newH)
    }
}
