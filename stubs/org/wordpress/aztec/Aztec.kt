/*
 * Stand-in for WordPress's Aztec editor (org.wordpress:aztec, not served here): a rich-text editor of HTML built
 * on the framework's Html and spans. Aztec joins the visual editor (AztecText), the HTML source editor
 * (SourceViewEditText) and the formatting bar (AztecToolbar), and hands the plugins to the visual editor.
 */
package org.wordpress.aztec

import android.view.View
import org.wordpress.aztec.plugins.IAztecPlugin
import org.wordpress.aztec.source.SourceViewEditText
import org.wordpress.aztec.toolbar.AztecToolbar
import org.wordpress.aztec.toolbar.IAztecToolbarClickListener

class Aztec private constructor(
    val visualEditor: AztecText,
    val sourceEditor: SourceViewEditText?,
    val toolbar: AztecToolbar
) {

    fun addPlugin(plugin: IAztecPlugin): Aztec {
        visualEditor.plugins.add(plugin)
        return this
    }

    companion object Factory {
        /** The visual editor shows first; the toolbar's HTML button asks the listener to switch. */
        @JvmStatic
        fun with(
            visualEditor: AztecText,
            sourceEditor: SourceViewEditText,
            toolbar: AztecToolbar,
            toolbarClickListener: IAztecToolbarClickListener
        ): Aztec {
            sourceEditor.visibility = View.GONE
            toolbar.setEditors(visualEditor, sourceEditor, toolbarClickListener)
            return Aztec(visualEditor, sourceEditor, toolbar)
        }
    }
}
