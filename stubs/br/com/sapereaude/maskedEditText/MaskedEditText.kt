/*
 * Stand-in for ru.egslava:MaskedEditText (not served here): a text field that lays what is typed into a mask.
 * Each '#' of the mask takes one typed character and the other characters of the mask are put in between, so
 * with the mask "##:##" the input 0130 reads "01:30". The mask comes from the layout, as app:mask="##:##".
 */
package br.com.sapereaude.maskedEditText

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class MaskedEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    // Compiled layouts carry the attribute under the app's own namespace, so it is found by its name
    private val mask: String = attrs?.let { a -> (0 until a.attributeCount).firstOrNull { a.getAttributeName(it) == "mask" }?.let { a.getAttributeValue(it) } } ?: ""
    private var formatting = false

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (formatting || mask.isEmpty()) return
                val masked = applyMask(s.toString())
                if (masked == s.toString()) return
                formatting = true
                s.replace(0, s.length, masked)
                formatting = false
            }
        })
    }

    private fun applyMask(text: String): String {
        val typed = text.filter { it !in mask || it == '#' }
        val out = StringBuilder()
        var next = 0
        for (m in mask) {
            if (next == typed.length) break
            out.append(if (m == '#') typed[next++] else m)
        }
        return out.toString()
    }
}
