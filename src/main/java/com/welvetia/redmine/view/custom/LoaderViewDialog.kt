/*
 * A non-cancellable dialog whose only content is a ProgressBar on a transparent window.
 */
package com.welvetia.redmine.view.custom

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

/**
 * A modal spinner shown while a blocking request runs.
 */
class LoaderViewDialog(context: Context) : Dialog(context) {

    init {
        // Neither the back key nor a tap outside the dialog closes it, so it must be dismissed
        // from code.
        setCancelable(false)
        setContentView(ProgressBar(context))
        // The transparent background leaves only the spinner visible over the screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
