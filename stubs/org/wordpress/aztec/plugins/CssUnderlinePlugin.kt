/*
 * Stand-in for WordPress's Aztec editor (see Aztec): the plugins, which rewrite the HTML that the visual editor
 * reads and writes, and the plugin that writes underlines as CSS, <span style="text-decoration: underline;">,
 * and reads them back.
 */
package org.wordpress.aztec.plugins

interface IAztecPlugin {
    /** Rewrites the HTML before the visual editor reads it. */
    fun beforeHtmlParsed(html: String): String = html

    /** Rewrites the HTML that the visual editor wrote. */
    fun afterHtmlWritten(html: String): String = html
}

class CssUnderlinePlugin : IAztecPlugin {

    /** Each underlining span gets a <u> inside, which the framework's Html reads. */
    override fun beforeHtmlParsed(html: String): String {
        val underlining = ArrayDeque<Boolean>()
        return SPAN_TAG.replace(html) { tag ->
            if (tag.groupValues[1] == "/") {
                if (underlining.removeLastOrNull() == true) "</u>" + tag.value else tag.value
            } else {
                val underline = UNDERLINE.containsMatchIn(tag.groupValues[2])
                underlining.addLast(underline)
                if (underline) tag.value + "<u>" else tag.value
            }
        }
    }

    override fun afterHtmlWritten(html: String): String =
        html.replace("<u>", "<span style=\"text-decoration: underline;\">").replace("</u>", "</span>")

    private companion object {
        val SPAN_TAG = Regex("<(/?)span\\b([^>]*)>", RegexOption.IGNORE_CASE)
        val UNDERLINE = Regex("text-decoration\\s*:[^;\"']*underline", RegexOption.IGNORE_CASE)
    }
}
