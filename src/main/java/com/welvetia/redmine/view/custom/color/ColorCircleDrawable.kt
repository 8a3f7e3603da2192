/*
 * Draws one anti-aliased filled circle in a fixed colour, centred in the drawable's bounds and
 * sized to the shorter side. Alpha and colour filter go straight to its single Paint, and 48 px is
 * the intrinsic size a content-sized view gets.
 */
package com.welvetia.redmine.view.custom.color

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * A filled circle of one colour, as large as the bounds allow.
 */
class ColorCircleDrawable(color: Int) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    override fun draw(canvas: Canvas) {
        // Bounds of 100×60 give r = 30, centred at (50, 30).
        val r = minOf(bounds.width(), bounds.height()) / 2f
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = SIZE

    override fun getIntrinsicHeight(): Int = SIZE

    private companion object {
        const val SIZE = 48
    }
}
