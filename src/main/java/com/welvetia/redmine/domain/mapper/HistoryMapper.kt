/*
 * Converts issue journal entries into History display items whose info is an HTML fragment. The
 * constructor builds id-to-name lookups for priorities, statuses and trackers once. Attribute
 * changes then show names instead of raw ids. Each change detail fills a localized template: the
 * tokens "!@#", "#$*" and "^@!" are replaced by the changed field's label, the old value and the
 * new value. The values are HTML-escaped and bolded, and the rendered details are joined with
 * <br/>. Image attachments are rendered as in-app download links.
 */
package com.welvetia.redmine.domain.mapper

import android.text.TextUtils
import com.welvetia.redmine.R
import com.welvetia.redmine.domain.dto.issues.Status
import com.welvetia.redmine.domain.dto.issues.Tracker
import com.welvetia.redmine.domain.dto.issues.journals.Detail
import com.welvetia.redmine.domain.dto.issues.journals.Journal
import com.welvetia.redmine.domain.dto.issues.priority.Priority
import com.welvetia.redmine.domain.vo.History
import com.welvetia.redmine.other.extensions.dateRelative
import com.welvetia.redmine.other.extensions.string

class HistoryMapper(
        priorities: List<Priority>,
        statuses: List<Status>,
        trackers: List<Tracker>
) : BaseMapper<List<Journal>, List<History>>() {

    /**
     * Keys are the id() strings, so they can be matched directly against the string old and new
     * values of a detail. If an id repeats, the last entry wins, and a null name is stored as an
     * empty string.
     */
    private val priorityMap = mutableMapOf<String, String>()
    private val statusMap = mutableMapOf<String, String>()
    private val trackerMap = mutableMapOf<String, String>()

    init {
        priorities.forEach { priorityMap[it.id()] = it.name ?: "" }
        statuses.forEach { statusMap[it.id()] = it.name ?: "" }
        trackers.forEach { trackerMap[it.id()] = it.name ?: "" }
    }

    override fun map(f: List<Journal>): List<History> {

        return f.map { mapItem(it) }

    }

    private fun mapItem(journal: Journal): History {

        val info = StringBuilder()

        journal.details?.filter { it.property == "attachment" && isImageAttachment(it.newValue ?: it.oldValue) }

        // Details with any other property append no text but still get a separator. For example,
        // details attr, unknown, cf produce "A<br/><br/>C".
        journal.details?.forEachIndexed { index, d ->
            when (d.property) {
                "attachment" -> info.append(propertyAttachment(d))
                "relation" -> info.append(propertyRelation(d))
                "cf" -> info.append(propertyCustomField(d))
                "attr" -> info.append(propertyAttribute(d))
            }
            // Adds a separator after every detail except the last, so there is no trailing <br/>.
            if (index != journal.details?.lastIndex) {
                info.append("<br/>")
            }
        }

        return History().also {
            it.createdOn = dateRelative(journal.createdOn, "yyyy-MM-dd'T'HH:mm:ss'Z'", 1000L * 60)
            it.info = info.toString()
            it.user = journal.user
            it.notes = journal.notes
        }
    }

    private fun propertyAttribute(d: Detail): String {

        // Attribute names that have no entry in tagsMap fall back to the generic issue_attr_change
        // label.
        val attr = tagsMap[d.name] ?: R.string.issue_attr_change
        val tmp = string(R.string.issue_change_description).replace("!@#", string(attr))

        var a = d.oldValue
        var b = d.newValue

        // Only these three attributes are translated from ids to names. An id missing from its map
        // becomes null and renders as "?". For example, a status_id change from "3" shows "?" if
        // status 3 was not passed in.
        when (d.name) {
            "tracker_id" -> {
                a = trackerMap[d.oldValue]
                b = trackerMap[d.newValue]
            }
            "priority_id" -> {
                a = priorityMap[d.oldValue]
                b = priorityMap[d.newValue]
            }
            "status_id" -> {
                a = statusMap[d.oldValue]
                b = statusMap[d.newValue]
            }
        }

        // Both values are escaped before insertion, so any markup in the old or new value shows as
        // text inside the bold tags.
        return tmp
                .replace("#\$*", "<b>${htmlText(a)}</b>")
                .replace("^@!", "<b>${htmlText(b)}</b>")
    }

    /**
     * A null value renders as "?". Any other value is HTML-escaped.
     */
    private fun htmlText(value: String?): String = value?.let { TextUtils.htmlEncode(it) } ?: "?"

    private fun propertyAttachment(d: Detail): String {

        val create = string(R.string.issue_change_attachment)
        val delete = string(R.string.issue_change_attachment_remove)

        // A non-null newValue means an attachment was added; otherwise the removal template is
        // filled from oldValue. In both cases d.name is used as the attachment id for the link.
        return if (d.newValue != null)
            create.replace("^@!", "<b>${createImageLink(d.newValue, d.name)}</b>")
        else
            delete.replace("^@!", "<b>${createImageLink(d.oldValue, d.name)}</b>")
    }

    private fun createImageLink(fileName: String?, attachmentId: String?): String {
        // The extension is everything after the last dot. With no dot, lastIndexOf returns -1 and
        // the whole name is used. For example, "photo.JPG" gives "jpg" after lowercasing, while
        // "README" gives "readme" and is not treated as an image.
        val extension = fileName?.substring(fileName.lastIndexOf(".") + 1)
        val imagesExtensions = arrayOf("jpg", "jpeg", "png", "bmp")
        if (imagesExtensions.contains(extension?.lowercase())) {
            val encodedId = TextUtils.htmlEncode(attachmentId ?: "null")
            val encodedName = TextUtils.htmlEncode(fileName ?: "")
            // Both the id and the file name are escaped before going into the href and the link
            // text. A null id is written as the literal text "null".
            return "<a href=\"https://in_app_image_linkattachments/download/$encodedId/$encodedName\">$encodedName</a>"
        } else {
            return TextUtils.htmlEncode(fileName ?: "")
        }
    }

    /**
     * Uses the same extension rule and the same image list as createImageLink.
     */
    private fun isImageAttachment(name: String?): Boolean {
        val extension = name?.substring(name.lastIndexOf(".") + 1)
        val imagesExtensions = arrayOf("jpg", "jpeg", "png", "bmp")
        if (imagesExtensions.contains(extension?.lowercase()))
            return true
        return false
    }

    /**
     * Custom field values are shown raw, with no id lookup, under one generic custom-field label.
     */
    private fun propertyCustomField(d: Detail): String {

        return string(R.string.issue_change_description)
                .replace("!@#", string(R.string.issue_attr_custom_field))
                .replace("#\$*", "<b>${htmlText(d.oldValue)}</b>")
                .replace("^@!", "<b>${htmlText(d.newValue)}</b>")
    }

    /**
     * Relation changes use the same template, with the relation hint as the label and the raw old
     * and new values.
     */
    private fun propertyRelation(d: Detail): String {

        return string(R.string.issue_change_description)
                .replace("!@#", string(R.string.issue_relation_hint))
                .replace("#\$*", "<b>${htmlText(d.oldValue)}</b>")
                .replace("^@!", "<b>${htmlText(d.newValue)}</b>")
    }
}
