/*
 * Stand-in for WordPress's Aztec editor (see Aztec): the formatting bar, a row of buttons for bold, italic,
 * underline and strikethrough, and one that asks the listener to switch to the HTML source and back. It has no
 * heading, list, media, expand or collapse buttons, so those calls of the listener never come.
 */
package org.wordpress.aztec.toolbar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import org.wordpress.aztec.AztecText
import org.wordpress.aztec.ITextFormat
import org.wordpress.aztec.TextFormat
import org.wordpress.aztec.source.SourceViewEditText

interface IAztecToolbarClickListener {
    fun onToolbarCollapseButtonClicked()
    fun onToolbarExpandButtonClicked()
    fun onToolbarFormatButtonClicked(format: ITextFormat, isKeyboardShortcut: Boolean)
    fun onToolbarHeadingButtonClicked()
    fun onToolbarHtmlButtonClicked()
    fun onToolbarListButtonClicked()
    fun onToolbarMediaButtonClicked(): Boolean
}

class AztecToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var visualEditor: AztecText? = null
    private var sourceEditor: SourceViewEditText? = null
    private var listener: IAztecToolbarClickListener? = null
    private val formatButtons = TextFormat.values().map { format ->
        addButton(format.label) {
            visualEditor?.toggleFormat(format)
            listener?.onToolbarFormatButtonClicked(format, false)
        }
    }

    init {
        orientation = HORIZONTAL
        addButton("HTML") { listener?.onToolbarHtmlButtonClicked() }
    }

    internal fun setEditors(visual: AztecText, source: SourceViewEditText, listener: IAztecToolbarClickListener) {
        visualEditor = visual
        sourceEditor = source
        this.listener = listener
    }

    /** Shows the HTML source of the visual editor's text, or reads the edited source back into it. */
    fun toggleEditorMode() {
        val visual = visualEditor ?: return
        val source = sourceEditor ?: return
        val toSource = visual.visibility == View.VISIBLE
        if (toSource) source.displayStyledAndFormattedHtml(visual.toHtml()) else visual.fromHtml(source.text.toString())
        visual.visibility = if (toSource) View.GONE else View.VISIBLE
        source.visibility = if (toSource) View.VISIBLE else View.GONE
        (if (toSource) source else visual).requestFocus()
        formatButtons.forEach { it.isEnabled = !toSource }
    }

    private fun addButton(label: String, onClick: () -> Unit): Button =
        Button(context, null, android.R.attr.borderlessButtonStyle).apply {
            text = label
            isAllCaps = false
            minWidth = 0
            minimumWidth = 0
            setOnClickListener { onClick() }
            this@AztecToolbar.addView(this)
        }
}
