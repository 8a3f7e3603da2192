/*
 * Stand-in for williamchart 2.x's com.db.chart API (see Animation): bar charts drawn on the Canvas from their
 * data, upright (BarChartView) or lying (HorizontalBarChartView), each bar as long as its share of the largest
 * value. The labels of the bars go under them, or to their left when they lie; a tap on a bar reaches the
 * OnEntryClickListener.
 */
package com.db.chart.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.db.chart.animation.Animation
import com.db.chart.model.BarSet
import com.db.chart.renderer.AxisRenderer.LabelPosition
import com.db.chart.util.Tools

fun interface OnEntryClickListener {
    fun onClick(setIndex: Int, entryIndex: Int, rect: Rect)
}

open class BarChartView protected constructor(context: Context, attrs: AttributeSet?, private val horizontal: Boolean) :
    View(context, attrs) {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : this(context, attrs, false)

    val data = ArrayList<BarSet>()

    private var barSpacing = Tools.fromDpToPx(4f)
    private var borderSpacing = 0
    private var xAxis = true
    private var yAxis = true
    private var xLabels = LabelPosition.OUTSIDE
    private var yLabels = LabelPosition.OUTSIDE
    private var shown = 0f
    private var listener: OnEntryClickListener? = null
    private val barBands = ArrayList<RectF>()
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = Tools.fromDpToPx(12f)
    }

    fun reset() {
        data.clear()
        invalidate()
    }

    fun addData(set: BarSet) {
        data.add(set)
    }

    fun setBarSpacing(spacing: Float) {
        barSpacing = spacing
    }

    fun setBorderSpacing(spacing: Int) {
        borderSpacing = spacing
    }

    fun setXAxis(hasAxis: Boolean) {
        xAxis = hasAxis
    }

    fun setYAxis(hasAxis: Boolean) {
        yAxis = hasAxis
    }

    fun setXLabels(position: LabelPosition) {
        xLabels = position
    }

    fun setYLabels(position: LabelPosition) {
        yLabels = position
    }

    fun setLabelsColor(color: Int) {
        labelPaint.color = color
    }

    fun notifyDataUpdate() = invalidate()

    /** Shows the data, the bars growing to their values. */
    fun show(animation: Animation) {
        visibility = VISIBLE
        animation.play {
            shown = it
            invalidate()
        }
    }

    fun setOnEntryClickListener(listener: OnEntryClickListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        barBands.clear()
        // Only the first set is drawn and the others added are ignored, unlike williamchart, which
        // draws every set, grouping the bars of each index side by side.
        val set = data.firstOrNull() ?: return
        val bars = set.entries
        if (bars.isEmpty()) return
        // Bars are scaled to the largest value, or to 1 when no value is above zero, and no value
        // labels are ever drawn, whereas williamchart scales to an axis range it works out from
        // the data and draws that axis's values.
        val max = bars.maxOf { it.value }.takeIf { it > 0f } ?: 1f
        val area = RectF(
            (paddingLeft + borderSpacing).toFloat(), (paddingTop + borderSpacing).toFloat(),
            (width - paddingRight - borderSpacing).toFloat(), (height - paddingBottom - borderSpacing).toFloat()
        )
        // the bar labels lie along the x axis of an upright chart, along the y axis of a lying one
        val labelled = (if (horizontal) yLabels else xLabels) == LabelPosition.OUTSIDE
        if (labelled && horizontal) area.left += bars.maxOf { labelPaint.measureText(it.label) } + barSpacing
        if (labelled && !horizontal) area.bottom -= labelPaint.fontSpacing
        val length = if (horizontal) area.height() else area.width()
        val band = (length - barSpacing * (bars.size - 1)) / bars.size
        val colors = set.gradientColors
        barPaint.shader = if (colors == null) null else if (horizontal) {
            LinearGradient(area.left, 0f, area.right, 0f, colors, set.gradientPositions, Shader.TileMode.CLAMP)
        } else {
            LinearGradient(0f, area.bottom, 0f, area.top, colors, set.gradientPositions, Shader.TileMode.CLAMP)
        }
        labelPaint.textAlign = if (horizontal) Paint.Align.RIGHT else Paint.Align.CENTER
        bars.forEachIndexed { i, bar ->
            val start = i * (band + barSpacing)
            val share = bar.value / max * shown
            val barRect: RectF
            if (horizontal) {
                barBands.add(RectF(area.left, area.top + start, area.right, area.top + start + band))
                barRect = RectF(area.left, area.top + start, area.left + area.width() * share, area.top + start + band)
                if (labelled) {
                    val baseline = barRect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2
                    canvas.drawText(bar.label, area.left - barSpacing, baseline, labelPaint)
                }
            } else {
                barBands.add(RectF(area.left + start, area.top, area.left + start + band, area.bottom))
                barRect = RectF(area.left + start, area.bottom - area.height() * share, area.left + start + band, area.bottom)
                if (labelled) canvas.drawText(bar.label, barRect.centerX(), area.bottom - labelPaint.ascent(), labelPaint)
            }
            if (colors == null) barPaint.color = bar.color
            canvas.drawRect(barRect, barPaint)
        }
        if (xAxis) canvas.drawLine(area.left, area.bottom, area.right, area.bottom, labelPaint)
        if (yAxis) canvas.drawLine(area.left, area.top, area.left, area.bottom, labelPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val listener = listener ?: return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            val index = barBands.indexOfFirst { it.contains(event.x, event.y) }
            if (index >= 0) {
                val rect = Rect()
                barBands[index].roundOut(rect)
                // The set index is always 0 here, since only the first set is drawn and
                // hit-tested.
                listener.onClick(0, index, rect)
            }
            performClick()
        }
        return true
    }
}

class HorizontalBarChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarChartView(context, attrs, true)
