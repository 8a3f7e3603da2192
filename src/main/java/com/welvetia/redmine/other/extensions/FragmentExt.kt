/*
 * Fragment shortcuts that route toasts, dialogs and soft-keyboard calls through the hosting
 * activity. Toasts and dialogs are skipped when the activity is null, and the keyboard helpers
 * look up the input method service from that activity.
 */
package com.welvetia.redmine.other.extensions

import android.content.Context
import android.preference.PreferenceFragment
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

// Fragment extensions
fun Fragment.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) { activity?.toast(message, duration) }

fun Fragment.toast(message: Int, duration: Int = Toast.LENGTH_SHORT) { activity?.toast(getString(message), duration) }

fun PreferenceFragment.toast(message: Int, duration: Int = Toast.LENGTH_SHORT) = activity?.toast(getString(message), duration)

/**
 * The lambda configures the builder and must return it, since show() is called on whatever it
 * returns; the result is the shown dialog, or null without an activity.
 */
fun Fragment.alertDialog(body: AlertDialog.Builder.() -> AlertDialog.Builder) = activity?.let {
    AlertDialog.Builder(it).body().show()
}

/**
 * SHOW_FORCED toggles the keyboard, so calling this while it is already shown hides it.
 */
fun Fragment.showKeyboard() {
    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}

fun Fragment.hideKeyboard() {
    // The root content view's window token identifies the activity window, so no particular
    // focused field is needed.
    val view = activity?.findViewById<View>(android.R.id.content)
    (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view?.windowToken, 0)
}
