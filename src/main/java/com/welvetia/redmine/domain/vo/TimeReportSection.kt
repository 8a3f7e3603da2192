package com.welvetia.redmine.domain.vo

import com.welvetia.redmine.domain.dto.time_entry.TimeEntry
import com.chad.library.adapter.base.entity.JSectionEntity

/** A row of a time report: a day header, or one time entry. */
class TimeReportSection private constructor(val timeEntry: TimeEntry?, val header: String?) : JSectionEntity() {

    constructor(entry: TimeEntry) : this(entry, null)

    constructor(header: String) : this(null, header)

    override val isHeader: Boolean
        get() = header != null
}
