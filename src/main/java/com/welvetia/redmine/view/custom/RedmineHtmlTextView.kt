package com.welvetia.redmine.view.custom

import android.content.Context
import android.util.AttributeSet
import org.sufficientlysecure.htmltextview.HtmlTextView

/**
 * The app's HTML text view (issue descriptions, comments, text custom fields, search results).
 */
class RedmineHtmlTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : HtmlTextView(context, attrs, defStyleAttr)
