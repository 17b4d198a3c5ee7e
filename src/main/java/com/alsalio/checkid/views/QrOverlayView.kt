/*
 * Covers the whole view with a translucent black layer, leaves a rounded square in the middle
 * uncovered and outlines that square in white. The geometry is recomputed from the current size on
 * every draw.
 */
package com.alsalio.checkid.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Dims the camera around a rounded square in the centre: where to hold the QR code.
 */
class QrOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val dimPaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 4 * density
    }
    private val frame = RectF()
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The square's side is 65% of the shorter side. A 1080 × 1920 view gives 702, so the frame
        // spans 189..891 across and 609..1311 down.
        val size = minOf(width, height) * 0.65f
        val radius = 16 * density
        frame.set((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2)
        path.reset()
        // With even-odd filling, the area that lies inside both the full rectangle and the rounded
        // square stays unpainted, which makes the hole.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        path.addRoundRect(frame, radius, radius, Path.Direction.CW)
        canvas.drawPath(path, dimPaint)
        canvas.drawRoundRect(frame, radius, radius, framePaint)
    }
}
