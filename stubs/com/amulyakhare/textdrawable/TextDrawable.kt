/*
 * Stand-in for com.amulyakhare:textdrawable (not served here): a round drawable of one colour with a text, such
 * as a letter, centred on it.
 */
package com.amulyakhare.textdrawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import java.util.Locale

class TextDrawable private constructor(builder: Builder, private val text: String, color: Int) :
    ShapeDrawable(OvalShape()) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = builder.textColor
        typeface = builder.font
        isFakeBoldText = builder.bold
        textAlign = Paint.Align.CENTER
    }

    init {
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val bounds = bounds
        textPaint.textSize = minOf(bounds.width(), bounds.height()) / 2f
        val baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint)
    }

    interface IShapeBuilder {
        fun beginConfig(): Builder
        fun buildRound(text: String, color: Int): TextDrawable
    }

    class Builder internal constructor() : IShapeBuilder {
        internal var textColor = Color.WHITE
        /**
         * Without useFont the text is drawn in the platform's default typeface, whereas the
         * library's builder starts from a light sans-serif one.
         */
        internal var font: Typeface = Typeface.DEFAULT
        internal var bold = false
        private var upperCase = false

        fun textColor(color: Int) = apply { textColor = color }

        fun useFont(font: Typeface) = apply { this.font = font }

        fun bold() = apply { bold = true }

        fun toUpperCase() = apply { upperCase = true }

        fun endConfig(): IShapeBuilder = this

        override fun beginConfig() = this

        override fun buildRound(text: String, color: Int) =
            TextDrawable(this, if (upperCase) text.uppercase(Locale.getDefault()) else text, color)
    }

    companion object {
        @JvmStatic
        fun builder(): IShapeBuilder = Builder()
    }
}
