package com.welvetia.redmine.other.html

import org.wordpress.aztec.plugins.IAztecPlugin
import java.util.Locale

/**
 * Keeps text highlights of issue descriptions in the rich-text editor: a `background-color` given
 * as `rgb(r, g, b)` (as web editors write it) is rewritten to `#rrggbb`, the form the editor reads,
 * and the editor writes it back in that CSS form.
 */
class CssBackgroundColorPlugin : IAztecPlugin {

    override fun beforeHtmlParsed(html: String): String =
        RGB_BACKGROUND.replace(html) { match ->
            val (property, r, g, b) = match.destructured
            property + String.format(
                Locale.US, "#%02x%02x%02x",
                r.toInt().coerceIn(0, 255), g.toInt().coerceIn(0, 255), b.toInt().coerceIn(0, 255)
            )
        }

    private companion object {
        val RGB_BACKGROUND = Regex(
            "(background(?:-color)?\\s*:\\s*)rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)[^)]*\\)",
            RegexOption.IGNORE_CASE
        )
    }
}
