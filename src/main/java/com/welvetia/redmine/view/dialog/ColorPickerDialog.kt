/*
 * Shows a bottom-sheet palette built from the default_rainbow color array and reports one picked
 * color. The dialog registers itself as the palette's listener in onCreate, and each pick calls
 * action and then closes the dialog.
 */
package com.welvetia.redmine.view.dialog

import android.content.Context
import android.os.Bundle

import com.welvetia.redmine.R
import com.welvetia.redmine.view.custom.RoundedBottomSheetDialog
import com.welvetia.redmine.view.custom.color.ColorPickerPalette
import com.welvetia.redmine.view.custom.color.ColorPickerSwatch

class ColorPickerDialog(
        context: Context,
        val selected: Int,
        val action: (selected: Int) -> Unit
) : RoundedBottomSheetDialog(context, R.layout.el_dialog_color_picker), ColorPickerSwatch.OnColorSelectedListener {
    /**
     * Read once, when the dialog is constructed, and handed to the palette together with the
     * current selection.
     */
    private val colors = context.resources.getIntArray(R.array.default_rainbow)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogView.findViewById<ColorPickerPalette>(R.id.colorPalette).run {
            init(5, this@ColorPickerDialog, false)
            drawPalette(colors, selected,null,0,0)
        }
    }


    /**
     * Called by the palette because onCreate passed this dialog to init; the callback runs before
     * dismiss.
     */
    override fun onColorSelected(color: Int) {
        action(color)
        dismiss()
    }
}
