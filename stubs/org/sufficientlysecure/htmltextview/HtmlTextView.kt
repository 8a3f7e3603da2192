/*
 * Stand-in for org.sufficientlysecure:html-textview (not served here): a TextView that shows HTML, through the
 * framework's Html, with links that can be tapped; a tap goes first to the OnClickATagListener, and when that
 * does not handle it the link opens as a plain URLSpan would.
 */
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

interface OnClickATagListener {
    /** Returns true when it handled the tap on the link href, whose text is spannedText. */
    fun onClick(widget: View?, spannedText: String?, href: String?): Boolean
}

open class HtmlTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var onClickATagListener: OnClickATagListener? = null

    fun setOnClickATagListener(listener: OnClickATagListener?) {
        onClickATagListener = listener
    }

    fun setHtml(html: String) = setHtml(html, null)

    /** imageGetter gives the drawables of the img tags; without it they show as a placeholder. */
    fun setHtml(html: String, imageGetter: Html.ImageGetter?) {
        val text = SpannableStringBuilder(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null))
        while (text.isNotEmpty() && text.last().isWhitespace()) text.delete(text.length - 1, text.length)
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            val flags = text.getSpanFlags(span)
            val linkText = text.subSequence(start, end).toString()
            text.removeSpan(span)
            text.setSpan(object : URLSpan(span.url) {
                override fun onClick(widget: View) {
                    if (onClickATagListener?.onClick(widget, linkText, url) != true) super.onClick(widget)
                }
            }, start, end, flags)
        }
        setText(text)
        movementMethod = LinkMovementMethod.getInstance()
    }
}
