package com.welvetia.redmine.view.custom.color

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * One round colour of the palette; a tap reports its colour, the selected one carries a check mark.
 */
class ColorPickerSwatch(
    context: Context,
    val color: Int,
    checked: Boolean,
    private val listener: OnColorSelectedListener?
) : FrameLayout(context) {

    interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    init {
        addView(ImageView(context).apply { setImageDrawable(ColorCircleDrawable(color)) })
        if (checked) {
            addView(ImageView(context).apply {
                setImageResource(android.R.drawable.checkbox_on_background)
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        setOnClickListener { listener?.onColorSelected(color) }
    }
}
