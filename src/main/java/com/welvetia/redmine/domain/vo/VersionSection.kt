package com.welvetia.redmine.domain.vo

import androidx.annotation.StringRes
import com.welvetia.redmine.domain.dto.versions.Version
import com.welvetia.redmine.other.extensions.string
import com.chad.library.adapter.base.entity.JSectionEntity

/** A row of the versions list: a status header (open, locked, closed), or one version. */
class VersionSection private constructor(
    override val isHeader: Boolean,
    val header: String?,
    val version: Version?,
    val isClosed: Boolean
) : JSectionEntity() {

    constructor(isHeader: Boolean, @StringRes titleRes: Int) : this(isHeader, titleRes.string(), null, false)

    constructor(version: Version, isClosed: Boolean) : this(false, null, version, isClosed)
}
