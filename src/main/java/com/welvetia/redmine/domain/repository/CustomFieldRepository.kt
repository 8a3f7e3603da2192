/*
 * Turns custom field values into display-ready data, backed by a cached set of custom field
 * definitions. A call to transform or fetchForIssue first pages the definitions from api into
 * customFieldsMap. It then selects or merges fields and hands them to
 * checkCustomFieldsDependencies, which fills each field's data either directly by format or
 * through per-id api lookups. Results come back only through callbacks, possibly from inside
 * network subscriptions, and each subscription is registered with addSubscription. The cache lives
 * as long as the repository and is shared by all calls.
 */
package com.welvetia.redmine.domain.repository

import com.welvetia.redmine.R
import com.welvetia.redmine.domain.Model
import com.welvetia.redmine.domain.dto.crm.contacts.Contact
import com.welvetia.redmine.domain.dto.crm.deals.Deal
import com.welvetia.redmine.domain.dto.custom_fields.CustomField
import com.welvetia.redmine.domain.dto.custom_fields.FieldFormat
import com.welvetia.redmine.domain.dto.custom_fields.PossibleValue
import com.welvetia.redmine.domain.dto.custom_fields.Type
import com.welvetia.redmine.domain.dto.issues.attachment.Attachment
import com.welvetia.redmine.domain.dto.user.User
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.other.extensions.clean
import com.welvetia.redmine.other.extensions.dateFormatted
import com.welvetia.redmine.other.extensions.logE
import com.welvetia.redmine.other.extensions.logI
import com.welvetia.redmine.other.extensions.print
import com.welvetia.redmine.other.extensions.string

class CustomFieldRepository(private val api: Model) : BaseRepository() {

    /**
     * Definitions keyed by id, filled page by page and never cleared, so later calls reuse and
     * overwrite the same objects.
     */
    private var customFieldsMap: MutableMap<Int, CustomField> = mutableMapOf()

    fun transform(fields: List<CustomField>?, action: (List<CustomField>) -> Unit) {
        // Null or empty input returns an empty list at once, without touching the network.
        if (fields.isNullOrEmpty()) {
            action(listOf())
        } else {
            // Definitions are loaded first because the incoming fields are only joined to them by
            // id; listMap does the join.
            fetchCustomFields(0) { map ->
                listMap(fields, map).apply {
                    checkCustomFieldsDependencies(this, action)
                }
            }
        }
    }

    fun fetchForIssue(projectId: String?, action: (List<CustomField>) -> Unit) {
        // With a null or empty projectId nothing is fetched and action is not called.
        projectId?.takeIf { it.isNotEmpty() }?.let {
            // Keeps issue fields that either list the project by id, compared as a string, or are
            // enabled for all projects.
            fetch({ field ->
                field.type == Type.ISSUE &&
                        (field.projects?.firstOrNull { project -> project.id.toString() == projectId } != null
                                || field.isForAll == true)
            }, action)
        }
    }

    private fun fetch(
        predicate: (CustomField) -> Boolean,
        result: (List<CustomField>) -> Unit,
    ) {
        // The predicate runs over every cached definition, not over a caller-supplied list.
        fetchCustomFields(0) { map ->
            map.filter { entry -> predicate(entry.value) }
                .values
                .toList()
                .apply {
                    checkCustomFieldsDependencies(this, result)
                }
        }
    }

    /**
     * Joins partial fields to definitions by id; a field with no id or an id missing from map is
     * dropped, and input order is kept.
     */
    private fun listMap(
        partFields: List<CustomField>?,
        map: Map<Int, CustomField>
    ): MutableList<CustomField> {
        val list: MutableList<CustomField> = mutableListOf()
        // The value is written onto the definition object taken from map, so when map is
        // customFieldsMap the cached entry keeps this value afterwards.
        partFields?.forEach { field ->
            field.id?.let { id ->
                map[id]?.let { item ->
                    item.value = field.value
                    list.add(item)
                }
            }
        }
        return list
    }

    // Loads pages of 100 until every custom field is cached; on error the cached fields are returned
    private fun fetchCustomFields(page: Int, action: (Map<Int, CustomField>) -> Unit) {
        // The offset is page times 100: with totalCount 250 the calls ask for offsets 0, 100 and
        // 200 and stop once the map holds 250 entries. Fields with a null id are stored under key
        // 0.
        val disposable = api.customFields(page * 100, 100).subscribe({ dto ->
            dto.customFields?.forEach { modelCustomField ->
                customFieldsMap[modelCustomField.id ?: 0] = modelCustomField
            }
            // Compares the whole cache size, not this page's count, so a warm cache usually stops
            // after the first page; a null totalCount counts as zero and ends paging at once.
            if (customFieldsMap.size < (dto.totalCount ?: 0)) {
                fetchCustomFields(page + 1, action)
            } else {
                action(customFieldsMap)
            }
        }, {
            action(customFieldsMap)
        })
        addSubscription(disposable)
    }

    // The result is delivered once every field of the list has been resolved
    private fun checkCustomFieldsDependencies(
        list: List<CustomField>,
        actionResult: (List<CustomField>) -> Unit,
    ) {
        // Fields are appended in completion order, so a field resolved over the network can land
        // after fields that followed it in list.
        val listFields = mutableListOf<CustomField>()
        if (list.isNotEmpty()) {
            for (item in list) {
                when {
                    // Fields in FIELDS_TYPE_DEPENDENCY are resolved through
                    // fetchCustomFieldExternalValue, so their completion check runs inside its
                    // callback.
                    FIELDS_TYPE_DEPENDENCY.contains(item.fieldFormat) -> {
                        fetchCustomFieldExternalValue(item) { field ->
                            listFields.add(field)
                            if (listFields.size == list.size) {
                                actionResult(listFields)
                            }
                        }
                    }

                    else -> {
                        // The remaining formats are converted in place right away.
                        when (item.fieldFormat) {
                            FieldFormat.BOOLEAN -> {
                                listFields.add(customBoolField(item))
                            }

                            FieldFormat.DATE -> {
                                listFields.add(customDateField(item))
                            }

                            FieldFormat.COUNTRY_SELECT -> {
                                listFields.add(customSelectCountryField(item))
                            }

                            FieldFormat.FLAG -> {
                                listFields.add(customSelectColorField(item))
                            }

                            else -> {
                                // Other formats show the raw value unchanged as data.
                                item.data = item.value
                                listFields.add(item)
                            }
                        }
                        // Checked after each direct add as well, so whichever field finishes last,
                        // in either branch, triggers the delivery.
                        if (listFields.size == list.size) {
                            actionResult(listFields)
                        }
                    }
                }
            }
        } else {
            // An empty list still reports back, with an empty result.
            actionResult(listFields)
        }
    }

    private fun fetchCustomFieldExternalValue(
        item: CustomField,
        resultAction: (CustomField) -> Unit,
    ) {
        // Only numeric ids are kept, so a field whose value holds no number is returned with its
        // data untouched.
        val externalIds: ArrayList<String> = valueIds(item.value)
        logI("Custom field data value: ${item.data}")
        if (externalIds.isNotEmpty()) {
            val dataMap: MutableMap<String, Any?> = mutableMapOf()

            // Collects one answer per id, failures included as null; once every id has answered,
            // data becomes the fetched objects without the nulls. For a user field listing ids 5
            // and 7 where 7 fails, data ends as a one-element list.
            val function: (String, Any?) -> Unit = { id, any ->
                dataMap[id] = any
                if (dataMap.size == externalIds.size) {
                    item.data = dataMap.values.filterNotNull()
                    resultAction(item)
                }
            }

            for (id in externalIds) {
                item.fieldFormat?.let { format ->
                    when (format) {
                        FieldFormat.USER -> fetchUser(id, function)
                        FieldFormat.VERSION -> fetchVersion(id, function)
                        FieldFormat.ATTACHMENT -> fetchAttachment(id, function)
                        FieldFormat.CONTACT -> fetchContact(id, function)
                        // Company fields are looked up through the contact request as well.
                        FieldFormat.COMPANY -> fetchContact(id, function)
                        FieldFormat.DEAL -> fetchDeal(id, function)
                        else -> {}
                    }
                }
            }
        } else {
            // The item is still delivered, so the counter in checkCustomFieldsDependencies can
            // reach its total.
            resultAction(item)
            logE("Custom field dependency value is null or empty")
        }
    }

    /**
     * Accepts one numeric string or a list whose elements are cast to String: "12" gives [12],
     * "abc" gives nothing, and a list of 3, x, 4 gives 3 and 4. Any other type yields an empty
     * list.
     */
    private fun valueIds(data: Any?): ArrayList<String> {
        val ids: ArrayList<String> = arrayListOf()
        when (data) {
            is String -> {
                if (data.toIntOrNull() != null) {
                    ids.add(data)
                }
            }

            is ArrayList<*> -> data.forEach { if ((it as String).toIntOrNull() != null) ids.add(it) }
        }
        return ids
    }

    /**
     * An error reports null for the id instead of dropping it, so the answer count in
     * fetchCustomFieldExternalValue can still reach its total; the other fetchers below do the
     * same.
     */
    private fun fetchUser(id: String, function: (String, User?) -> Unit) {
        val disposable = api.getUser(id).subscribe({ dto ->
            function(id, dto.user)
        }, {
            function(id, null)
        })
        addSubscription(disposable)
    }

    private fun fetchVersion(id: String, function: (String, Version?) -> Unit) {
        val disposable = api.getIssueVersionDetail(id).subscribe({ dto ->
            function(id, dto.version)
        }, {
            function(id, null)
        })
        addSubscription(disposable)
    }

    private fun fetchAttachment(id: String, function: (String, Attachment?) -> Unit) {
        val disposable = api.getAttachment(id).subscribe({ dto ->
            function(id, dto.attachment)
        }, {
            function(id, null)
        })
        addSubscription(disposable)
    }

    private fun fetchDeal(id: String, function: (String, Deal?) -> Unit) {
        val disposable = api.getDealDetail(id).subscribe({ deal ->
            function(id, deal.deal)
        }, {
            function(id, null)
        })
        addSubscription(disposable)
    }

    private fun fetchContact(id: String, function: (String, Contact?) -> Unit) {
        val disposable = api.getContactDetail(id).subscribe({ deal ->
            function(id, deal.contact)
        }, {
            function(id, null)
        })
        addSubscription(disposable)
    }

    private fun customBoolField(field: CustomField): CustomField {
        // Pairs the raw value with its label, so "1" becomes PossibleValue("1", "Yes"); a null
        // value is stored as the text null with the no-selection label.
        field.data = PossibleValue(field.value.toString(), boolLabel(field.value))
        return field
    }

    private fun customDateField(field: CustomField): CustomField {
        // Rewrites a year-month-day string into day.month.year form for display.
        field.data = (field.value as String?).dateFormatted("yyyy-MM-dd", "dd.MM.yyyy")
        return field
    }

    /**
     * Selected values may arrive as a list or as one string joined by a comma and a space; both
     * become a list of strings.
     */
    private fun customSelectCountryField(field: CustomField): CustomField {
        val element = field.value
        val values: MutableList<String> = mutableListOf()
        when (element) {
            is ArrayList<*> -> {
                element.forEach {
                    if (it is String) {
                        values.add(it)
                    }
                }
            }

            is String -> {
                element.split(", ").forEach {
                    if (it is String) {
                        values.add(it)
                    }
                }
            }
        }
        val possible: Any? = field.possibleValues
        // Each possible value is taken as a list; its element 1 is matched against the selection
        // and its element 0 is what gets stored.
        val possibleList = mutableListOf<List<*>>()
        when (possible) {
            is ArrayList<*> -> possible.forEach { if (it is List<*>) possibleList.add(it) }
        }

        val valueList: MutableList<Any?> = mutableListOf()
        // Example: possible values [[A, x], [B, y]] and value "y, x" give data [B, A]; selections
        // with no match are skipped.
        for (v in values) {
            val filtered = possibleList.firstOrNull { it[1] as String? == v }
            filtered?.let { valueList.add(it.first()) }
        }
        field.data = valueList
        return field
    }

    private fun customSelectColorField(field: CustomField): CustomField {
        val element = field.value
        val values = mutableListOf<String>()
        when (element) {
            is ArrayList<*> -> {
                element.forEach {
                    if (it is String) {
                        values.add(it)
                    }
                }
            }

            is String -> {
                element.split(", ").forEach {
                    if (it is String) {
                        values.add(it)
                    }
                }
            }
        }
        // Without possible values the three default colours are supplied; otherwise they are
        // normalised to a list of strings, parsed the same way as the selection.
        field.possibleValues = if (field.possibleValues.isNullOrEmpty()) {
            arrayListOf("green", "red", "yellow")
        } else {
            val possible: Any? = field.possibleValues
            val possibleValues = mutableListOf<String>()
            when (possible) {
                is ArrayList<*> -> possible.forEach { if (it is String) possibleValues.add(it) }
                is String -> possible.split(", ").forEach { if (it is String) possibleValues.add(it) }
            }
            possibleValues
        }
        // No selection leaves data as an empty string instead of the print output.
        field.data = values.takeIf { it.isNotEmpty() }?.print() ?: ""
        return field
    }

    /**
     * Returns true for text that is empty after clean, for a list with no element that is
     * non-empty after clean, and for every other type including null.
     */
    private fun isEmptyField(value: Any?): Boolean {
        return if (value is String) {
            !value.clean().isNotEmpty()
        } else if (value is ArrayList<*>) {
            val isEmpty = value.filter { it.toString().clean().isNotEmpty() }.isNotEmpty()
            !isEmpty
        } else true
    }

    companion object {
        @JvmStatic
        fun boolLabel(value: Any?): String {
            // Only the exact strings "1" and "0" get Yes or No; anything else, including a Boolean
            // or null, gets the localized no-selection text.
            return when (value) {
                "1" -> "Yes"
                "0" -> "No"
                else -> R.string.issue_create_no_select.string()
            }
        }
    }
}
