/*
 * Stand-in for WordPress's Aztec editor (see Aztec): the visual editor. It reads HTML into styled text, lets the
 * toolbar put bold, italic, underline and strikethrough on the selection or on what is typed next, and writes
 * its text back as HTML; the plugins rewrite the HTML on the way in and out.
 */
package org.wordpress.aztec

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.text.HtmlCompat
import org.wordpress.aztec.plugins.IAztecPlugin

/** A format that the toolbar offers. */
interface ITextFormat

internal enum class TextFormat(val label: String) : ITextFormat {
    BOLD("B"), ITALIC("I"), UNDERLINE("U"), STRIKETHROUGH("S");

    fun newSpan(): Any = when (this) {
        BOLD -> StyleSpan(Typeface.BOLD)
        ITALIC -> StyleSpan(Typeface.ITALIC)
        UNDERLINE -> UnderlineSpan()
        STRIKETHROUGH -> StrikethroughSpan()
    }

    fun matches(span: Any): Boolean = when (this) {
        BOLD -> span is StyleSpan && span.style == Typeface.BOLD
        ITALIC -> span is StyleSpan && span.style == Typeface.ITALIC
        UNDERLINE -> span is UnderlineSpan
        STRIKETHROUGH -> span is StrikethroughSpan
    }
}

class AztecText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    interface OnImeBackListener {
        fun onImeBack()
    }

    internal val plugins = ArrayList<IAztecPlugin>()
    private var onImeBackListener: OnImeBackListener? = null

    fun setOnImeBackListener(listener: OnImeBackListener) {
        onImeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) onImeBackListener?.onImeBack()
        return super.onKeyPreIme(keyCode, event)
    }

    fun fromHtml(source: String) {
        val html = plugins.fold(source) { html, plugin -> plugin.beforeHtmlParsed(html) }
        val text = SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY))
        while (text.isNotEmpty() && text.last().isWhitespace()) text.delete(text.length - 1, text.length)
        setText(text)
    }

    fun toHtml(): String {
        val html = HtmlCompat.toHtml(text ?: SpannableStringBuilder(), HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
        return plugins.fold(html.trim()) { written, plugin -> plugin.afterHtmlWritten(written) }
    }

    /**
     * Takes the format off the selection where the selection has it, else puts it on. With no selection, the
     * text typed next at the cursor gets the format, or loses it.
     */
    internal fun toggleFormat(format: TextFormat) {
        val text = text ?: return
        val start = selectionStart
        val end = selectionEnd
        val spans = text.getSpans(start, end, Any::class.java).filter(format::matches)
        if (spans.isEmpty()) {
            val flags = if (start == end) Spanned.SPAN_INCLUSIVE_INCLUSIVE else Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            text.setSpan(format.newSpan(), start, end, flags)
            return
        }
        for (span in spans) {
            val spanStart = text.getSpanStart(span)
            val spanEnd = text.getSpanEnd(span)
            text.removeSpan(span)
            if (spanStart < start) text.setSpan(format.newSpan(), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (spanEnd > end) text.setSpan(format.newSpan(), end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        }
    }
}
