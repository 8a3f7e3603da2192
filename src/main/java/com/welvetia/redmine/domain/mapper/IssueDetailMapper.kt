/*
 * Flattens one issue into an ordered list of typed entries: the issue itself, then relations,
 * attachments, the custom fields that have a value, and finally comments. Each section starts with
 * a type-0 entry that carries its title string. Each custom field's value is converted for display
 * according to its format. Dates are reformatted and booleans are turned into labels. Emails,
 * links and map addresses become HTML anchors with escaped text, and flag tags become symbols. The
 * isReverseComments constructor flag reverses the order of the journals, and the fields list
 * supplies each custom field's name, value and resolved data.
 */
package com.welvetia.redmine.domain.mapper

import android.text.TextUtils
import android.webkit.URLUtil
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.custom_fields.CustomField
import com.welvetia.redmine.domain.dto.custom_fields.FieldFormat
import com.welvetia.redmine.domain.dto.issues.IssueDetailDto
import com.welvetia.redmine.domain.repository.CustomFieldRepository
import com.welvetia.redmine.domain.vo.IssueDetailEntity
import com.welvetia.redmine.other.extensions.clean
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.other.extensions.string
import java.net.URLEncoder
import java.util.Locale

class IssueDetailMapper(private val isReverseComments: Boolean, private val fields: List<CustomField>) :
    BaseMapper<IssueDetailDto, List<IssueDetailEntity>>() {
    override fun map(from: IssueDetailDto): List<IssueDetailEntity> {
        return mutableListOf<IssueDetailEntity>().apply {
            // A null issue produces an empty list, because every entry is built from it.
            from.issue?.let { issue ->
                add(IssueDetailEntity(1, issue))

                // A section is added only when its list is non-null and non-empty, so no title
                // entry ever appears without content after it.
                if (!issue.relations.isNullOrEmpty()) {
                    add(
                        IssueDetailEntity(
                            0,
                            string(R.string.issue_relation_activity_title)
                        )
                    )
                    add(IssueDetailEntity(13, issue.relations))
                }

                if (!issue.attachments.isNullOrEmpty()) {
                    add(
                        IssueDetailEntity(
                            0,
                            string(R.string.issue_detail_files)
                        )
                    )
                    // The attachment entry carries the whole issue rather than the attachments
                    // list.
                    add(IssueDetailEntity(2, issue))
                }


                // A field whose value counts as empty is skipped entirely, including its name
                // entry. isEmptyField treats null and any value that is neither a String nor an
                // ArrayList as empty.
                fields.filter { field ->
                    !isEmptyField(field.value)
                }.forEach { field ->
                    add(IssueDetailEntity(0, field.name))
                    // Formats not named here fall to the else branch and pass the raw value with
                    // type 5.
                    when (field.fieldFormat) {
                        FieldFormat.DATE -> add(customDateField(field.value))
                        FieldFormat.BOOLEAN -> add(customBoolField(field.value))
                        // USER, COUNTRY_SELECT, VERSION, ATTACHMENT, CONTACT, COMPANY and DEAL pass the
                        // resolved field.data, which their rows render; every other format passes field.value.
                        FieldFormat.USER -> add(customField(8, field.data))
                        FieldFormat.COUNTRY_SELECT -> add(customField(6, field.data))

                        FieldFormat.TEXT -> add(customField(5, field.value))
                        FieldFormat.LINK -> add(customFieldLink(5, field.value))
                        FieldFormat.LIST -> add(customField(6, field.value))
                        FieldFormat.VERSION -> add(customField(9, field.data))
                        FieldFormat.INTEGER -> add(customField(5, field.value))
                        FieldFormat.FLOAT -> add(customField(5, field.value))
                        FieldFormat.STRING -> add(customField(5, field.value))
                        FieldFormat.ATTACHMENT -> add(customField(10, field.data))
                        FieldFormat.CONTACT -> add(customField(12, field.data))
                        FieldFormat.COMPANY -> add(customField(12, field.data))
                        FieldFormat.DEAL -> add(customField(11, field.data))
                        FieldFormat.EMAIL -> add(customEmailField(5, field.value))
                        FieldFormat.FLAG -> add(customTagFlag(5, field.value))
                        FieldFormat.EASY_GOOGLE_MAP_ADDRESS -> add(
                            customGoogleMapAddressField(5, field.value)
                        )

                        else -> add(customField(5, field.value))
                    }
                }
                // The comments section appears only when at least one journal has non-empty notes.
                // Without this check, a title could be added with nothing under it.
                val hasComments = issue.journals?.firstOrNull { !it.notes.isNullOrEmpty() }
                if (hasComments != null) {
                    // Reversal changes only the order; journals without notes are still filtered
                    // out one by one below.
                    val journals =
                        if (isReverseComments) issue.journals?.reversed() else issue.journals

                    add(IssueDetailEntity(0, string(R.string.issue_detail_comments)))

                    journals?.forEach { journal ->
                        if (!journal.notes.isNullOrEmpty()) {
                            add(IssueDetailEntity(3, journal))
                        }
                    }
                }
            }
        }
    }

    private fun customBoolField(simpleFieldValue: Any?): IssueDetailEntity {
        return IssueDetailEntity(4, CustomFieldRepository.boolLabel(simpleFieldValue))
    }

    /**
     * The value is cast to String, and dateFormatted converts it from the yyyy-MM-dd pattern to
     * dd.MM.yyyy.
     */
    private fun customDateField(simpleFieldValue: Any?): IssueDetailEntity {
        val formatted =
            dateFormatted(simpleFieldValue as String, "yyyy-MM-dd", "dd.MM.yyyy")
        return IssueDetailEntity(7, formatted)
    }

    private fun customEmailField(
        type: Int,
        value: Any?
    ): IssueDetailEntity {
        // The escaped text is used both in the href and as the visible text, so quotes and angle
        // brackets in the value are encoded in both places.
        val text = escapeHtml(value)
        val formatted = "<a href = \"mailto: $text\">" + text + "</a>"
        return IssueDetailEntity(type, formatted)
    }

    /**
     * Accepts either an ArrayList or a single string split on ", " and collects the string items.
     * Each tag is lowercased and matched against green, yellow or red, which append a fixed
     * symbol; other tags append nothing. For example, "Red, blue" yields one symbol. If nothing
     * was collected, the raw value is returned unchanged. If items were collected but none
     * matched, the result is an empty string.
     */
    private fun customTagFlag(
        type: Int,
        value: Any?
    ): IssueDetailEntity {
        val arr = mutableListOf<String>()
        if (value is ArrayList<*>) {
            for (item in value) {
                if (item is String) {
                    arr.add(item)
                }

            }
        } else if (value is String) {
            for (item in value.split(", ")) {
                if (item is String) {
                    arr.add(item)
                }
            }
        }
        val formatted = StringBuilder()
        return if (arr.isNotEmpty()) {
            for (tag in arr) {
                when (tag.lowercase(Locale.getDefault())) {
                    "green" -> {
                        formatted.append("\uD83D\uDFE9");
                    }
                    "yellow" -> {
                        formatted.append("\uD83D\uDFE8");
                    }
                    "red" -> {
                        formatted.append("\uD83D\uDFE5");
                    }
                }
            }
            IssueDetailEntity(type, formatted.toString())
        } else {
            IssueDetailEntity(type, value)
        }

    }

    private fun customGoogleMapAddressField(
        type: Int,
        value: Any?
    ): IssueDetailEntity {
        // The query uses URL encoding because it sits inside the URL, while the visible text uses
        // HTML escaping.
        val query = URLEncoder.encode(value.toString(), "UTF-8")
        val formatted = "<a href = \"https://maps.google.com/maps?f=q&q=$query&ie=UTF8&om=1\">" +
                escapeHtml(value) + "</a>"
        return IssueDetailEntity(type, formatted)
    }

    private fun customFieldLink(
        type: Int,
        value: Any?
    ): IssueDetailEntity {
        val text = escapeHtml(value)
        // Whitespace and control characters are removed before the javascript-scheme check, so a
        // scheme broken up by such characters is still recognized. Such a value is shown as plain
        // escaped text with no anchor.
        val compact = value.toString().filterNot { it.isWhitespace() || it.isISOControl() }
        val formatted = if (URLUtil.isJavaScriptUrl(compact)) {
            text
        } else {
            "<a href = \"$text\">" + text + "</a>"
        }
        return IssueDetailEntity(type, formatted)
    }

    private fun escapeHtml(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    private fun customField(
        type: Int,
        value: Any?
    ): IssueDetailEntity {
        return IssueDetailEntity(type, value)
    }

    /**
     * A String is empty when clean leaves nothing. An ArrayList is empty when every element,
     * turned to a string and cleaned, is empty; an empty list therefore counts as empty. Every
     * other value returns true.
     */
    private fun isEmptyField(value: Any?): Boolean {
        if (value is String) {
            return clean(value).isEmpty()
        } else if (value is ArrayList<*>) {
            return value.map {
                clean(it?.toString())
            }.filter {
                it.isNotEmpty()
            }.isEmpty()
        }
        return true
    }


}
