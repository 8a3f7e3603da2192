/*
 * Lays out colour swatches in table rows. init stores the column count, tap listener and size
 * flag, and drawPalette rebuilds every row from scratch with them, so init comes first. Without
 * it, rows hold one swatch and a tap calls no listener.
 */
package com.welvetia.redmine.view.custom.color

import android.content.Context
import android.util.AttributeSet
import android.widget.TableLayout
import android.widget.TableRow

/**
 * Table of colour swatches, a fixed number of columns per row.
 */
class ColorPickerPalette @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TableLayout(context, attrs) {

    private var columns = 1
    private var listener: ColorPickerSwatch.OnColorSelectedListener? = null
    private var largeSwatches = false

    fun init(columns: Int, listener: ColorPickerSwatch.OnColorSelectedListener, largeSwatches: Boolean) {
        this.columns = columns
        this.listener = listener
        this.largeSwatches = largeSwatches
    }

    /**
     * Draws [colors], marking [selected]; a size or margin of 0 takes the default (in dp).
     */
    fun drawPalette(
        colors: IntArray,
        selected: Int,
        contentDescriptions: Array<String>?,
        swatchSize: Int,
        swatchMargin: Int
    ) {
        removeAllViews()
        val density = resources.displayMetrics.density
        // Sizes are in dp and turned into pixels. At density 2 with no size given, 48 dp becomes
        // 96 px (or 128 px for large swatches), and the 4 dp margin becomes 8 px.
        val size = ((if (swatchSize > 0) swatchSize else if (largeSwatches) 64 else 48) * density).toInt()
        val margin = ((if (swatchMargin > 0) swatchMargin else 4) * density).toInt()
        var row = TableRow(context)
        colors.forEachIndexed { index, color ->
            val swatch = ColorPickerSwatch(context, color, color == selected, listener)
            swatch.contentDescription = contentDescriptions?.getOrNull(index)
            row.addView(swatch, TableRow.LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) })
            // A full row is attached and a new one begun, so 7 colours in 3 columns give rows of
            // 3, 3 and 1. A column count of 0 or less never matches, so every swatch ends up in
            // one row, added at the end.
            if (row.childCount == columns) {
                addView(row)
                row = TableRow(context)
            }
        }
        if (row.childCount > 0) addView(row)
    }
}
