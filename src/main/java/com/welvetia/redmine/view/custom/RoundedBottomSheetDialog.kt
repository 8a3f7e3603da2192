package com.welvetia.redmine.view.custom

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.welvetia.redmine.R

/**
 * A bottom sheet with rounded top corners holding the given layout. The layout is inflated at
 * construction, so dialogView and findViewById work before show().
 */
open class RoundedBottomSheetDialog(context: Context, @LayoutRes layout: Int) : BottomSheetDialog(context) {

    val dialogView: View = LayoutInflater.from(context).inflate(layout, null)

    init {
        dialogView.setBackgroundResource(R.drawable.bg_rounded_bottom_sheet)
        setContentView(dialogView)
    }
}
