/*
 * Stand-in for com.miguelcatalan:materialsearchview (not served here): a search field that opens from a menu
 * item, hands each change of the text and the submitted query to the listener, and closes again.
 */
package com.miguelcatalan.materialsearchview

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout

class MaterialSearchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    interface OnQueryTextListener {
        /** Returns true when it handled the query; else the search view closes. */
        fun onQueryTextSubmit(query: String): Boolean
        fun onQueryTextChange(newText: String): Boolean
    }

    private val input = EditText(context).apply {
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT
        imeOptions = EditorInfo.IME_ACTION_SEARCH
        hint = context.getString(android.R.string.search_go)
    }
    private var listener: OnQueryTextListener? = null

    var isSearchOpen = false
        private set

    init {
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        visibility = GONE
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                listener?.onQueryTextChange(s.toString())
            }
        })
        input.setOnEditorActionListener { _, _, _ ->
            if (listener?.onQueryTextSubmit(input.text.toString()) != true) closeSearch()
            true
        }
    }

    fun setOnQueryTextListener(listener: OnQueryTextListener) {
        this.listener = listener
    }

    /** A tap on the menu item opens the search. */
    fun setMenuItem(menuItem: MenuItem) {
        menuItem.setOnMenuItemClickListener {
            showSearch()
            true
        }
    }

    /** This stand-in has no voice search, so there is no button to show. */
    fun setVoiceSearch(voiceSearch: Boolean) {}

    fun setEllipsize(ellipsize: Boolean) {
        input.ellipsize = if (ellipsize) TextUtils.TruncateAt.END else null
    }

    fun showSearch() {
        visibility = VISIBLE
        isSearchOpen = true
        input.requestFocus()
        keyboard().showSoftInput(input, 0)
    }

    /** Clears the text (the listener hears of it) and hides the search. */
    fun closeSearch() {
        input.setText("")
        keyboard().hideSoftInputFromWindow(input.windowToken, 0)
        input.clearFocus()
        visibility = GONE
        isSearchOpen = false
    }

    private fun keyboard() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
