/*
 * Stand-in for WordPress's Aztec editor (see Aztec): the editor of the HTML source, its tags coloured.
 */
package org.wordpress.aztec.source

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import org.wordpress.aztec.AztecText

class SourceViewEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var onImeBackListener: AztecText.OnImeBackListener? = null

    fun setOnImeBackListener(listener: AztecText.OnImeBackListener) {
        onImeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) onImeBackListener?.onImeBack()
        return super.onKeyPreIme(keyCode, event)
    }

    fun displayStyledAndFormattedHtml(source: String) {
        val text = SpannableStringBuilder(source)
        // Only the tags are coloured and the source is kept exactly as given, whereas Aztec also
        // reformats the HTML and colours more than the tags.
        Regex("<[^>]*>").findAll(source).forEach {
            text.setSpan(ForegroundColorSpan(Color.rgb(0, 121, 107)), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(text)
    }
}
