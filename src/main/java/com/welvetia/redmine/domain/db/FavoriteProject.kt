package com.welvetia.redmine.domain.db

import com.orm.SugarRecord

/** A project the user marked as favourite. */
class FavoriteProject : SugarRecord() {
    var projectId: Int? = null
    var identifier: String? = null
    var name: String? = null
    var parent: String? = null
    var accountId: Long? = null
}
